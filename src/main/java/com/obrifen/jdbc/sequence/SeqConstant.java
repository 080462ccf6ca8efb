package com.obrifen.jdbc.sequence;

class SeqConstant {

    // the first sequence value
    static final int DEF_START_VALUE = 1;

    // the default max step between two consecutive sequence values
    static final int DEF_STAGGER  = 1;

    // the default count of sequence values reserved from the database at once
    static final int DEF_BANK_CAPACITY = 100;

    // the max count of sequence values reserved from the database at once
    static final int MAX_BANK_CAPACITY = 5000;

}
