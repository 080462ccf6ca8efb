/*
 * Builds smooth weighted round-robin balancers from a node-to-weight map. Each balancer copies the
 * nodes and weights into parallel structures once at construction, so later changes to the map
 * have no effect. On each next() call, every node's running weight grows by its static weight, the
 * highest is picked, and the winner is lowered by the total. Over each cycle, every node is picked
 * in proportion to its weight, with picks spread out rather than bunched.
 */
package com.obrifen.jdbc.balancer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 平滑加权轮询：每个节点被选中的次数与其权重成正比，且选中顺序尽量均匀（权重小于1的节点按1计）
 *
 *
 */
public class SmoothWeightBalancerProvider implements WeightBalancerProvider {

    @Override
    public <T> WeightBalancer<T> createBalancer(Map<T, Integer> weightNodes) {
        return new SmoothWeightBalancer<T>(weightNodes);
    }

    @Override
    public String name() {
        return "smooth";
    }

    static class SmoothWeightBalancer<T> implements WeightBalancer<T> {

        private final List<T> nodes = new ArrayList<T>();

        private final int[] weights;

        private final int[] currentWeights;

        private final int totalWeight;

        SmoothWeightBalancer(Map<T, Integer> weightNodes) {
            this.weights = new int[weightNodes.size()];
            this.currentWeights = new int[weightNodes.size()];
            int total = 0;
            for (Map.Entry<T, Integer> node : weightNodes.entrySet()) {
                // A null weight or one below 1 becomes 1, so every node is still picked sometimes;
                // indexing by nodes.size() before the add keeps the arrays aligned with the list
                // order.
                weights[nodes.size()] = Math.max(1, node.getValue() == null ? 1 : node.getValue());
                total += weights[nodes.size()];
                nodes.add(node.getKey());
            }
            this.totalWeight = total;
        }

        @Override
        public List<T> nodes() {
            return Collections.unmodifiableList(nodes);
        }

        @Override
        public synchronized T next() {
            // An empty weight map yields a balancer that always answers null.
            if (nodes.isEmpty()) {
                return null;
            }
            int selected = 0;
            for (int i = 0; i < weights.length; i++) {
                currentWeights[i] += weights[i];
                // Strict greater-than keeps the lowest index on ties. With weights A=5, B=1, C=1
                // (total 7), seven calls pick A, A, B, A, C, A, A, and all running weights return
                // to 0.
                if (currentWeights[i] > currentWeights[selected]) {
                    selected = i;
                }
            }
            // Subtracting the total keeps the running weights summing to zero, so the pattern
            // repeats every totalWeight calls; synchronized because this array is shared mutable
            // state.
            currentWeights[selected] -= totalWeight;
            return nodes.get(selected);
        }

        @Override
        public String name() {
            return "smooth";
        }
    }
}
