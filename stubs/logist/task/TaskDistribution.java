// Stand-in for the simulation platform that loads the agent: how likely and how heavy a task is
// between two cities, looked up in tables indexed by city id.
package logist.task;

import logist.topology.Topology.City;

public class TaskDistribution {
    private final double[][] probabilities;
    private final int[][] weights;

    public TaskDistribution(double[][] probabilities, int[][] weights) {
        this.probabilities = probabilities;
        this.weights = weights;
    }

    public double probability(City from, City to) {
        return probabilities[from.id][to.id];
    }

    public int weight(City from, City to) {
        return weights[from.id][to.id];
    }
}
