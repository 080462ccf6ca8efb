/*
 * Holds the settings for one named sequence (name, start value, stagger and bank capacity), fixed
 * once built and read through getters. Values are set on a Builder, which checks them as they are
 * set, and build() copies them into a new SeqInfo. The Sequencer reads the name to find its cached
 * bank and the stagger on each call.
 */
package com.obrifen.jdbc.sequence;

/**
 * The sequence info.
 *
 */
public final class SeqInfo {

    private String name;
    private int startValue = SeqConstant.DEF_START_VALUE;
    private int stagger = SeqConstant.DEF_STAGGER;
    private int bankCapacity = SeqConstant.DEF_BANK_CAPACITY;

    public static class Builder {

        private String name;
        private int startValue = SeqConstant.DEF_START_VALUE;
        private int stagger = SeqConstant.DEF_STAGGER;
        private int bankCapacity = SeqConstant.DEF_BANK_CAPACITY;

        public Builder(String name) {
            // Null or empty names are rejected here, so every built SeqInfo has a non-empty name
            // to key its bank.
            if ((name != null) && (name.length() != 0)) {
                this.name = name;
            } else {
                throw new IllegalArgumentException("The parameter `name` must not be empty!");
            }
        }

        public Builder startValue(int startValue) {
            assertValState(startValue);
            this.startValue = startValue;
            return this;
        }

        public Builder stagger(int stagger) {
            assertValState(stagger);
            this.stagger = stagger;
            return this;
        }

        public Builder bankCapacity(int bankCapacity) {
            assertValState(bankCapacity);
            this.bankCapacity = bankCapacity;
            return this;
        }

        /**
         * Each call copies the builder's current values, so later setter calls don't change
         * instances already built.
         */
        public SeqInfo build() {
            return new SeqInfo(this);
        }

        /**
         * Rejects zero and negatives; for example, stagger(0) throws, so any value set through the
         * builder is at least 1.
         */
        private void assertValState(int val) {
            if (val < 1) {
                throw new IllegalArgumentException("The value must be greater than 0.");
            }
        }

    }

    /**
     * build SeqInfo instance with Builder
     */
    private SeqInfo(Builder builder) {
        this.name = builder.name;
        this.startValue = builder.startValue;
        this.stagger = builder.stagger;
        this.bankCapacity = builder.bankCapacity;
    }

    /**
     * get sequence name
     */
    public String getName() {
        return this.name;
    }

    /**
     * get sequence start value
     */
    public int getStartValue() {
        return this.startValue;
    }

    /**
     * get sequence stagger(gap)
     */
    public int getStagger() {
        return this.stagger;
    }

    /**
     * get sequence bank capacity
     */
    public int getBankCapacity() {
        return this.bankCapacity;
    }
}
