// Stand-in for the simulation platform that loads the agent: a task to carry from one city to another.
package logist.task;

import logist.topology.Topology.City;

public class Task {
    public final int id;
    public final City pickupCity;
    public final City deliveryCity;
    public final long reward;
    public final int weight;

    public Task(int id, City pickupCity, City deliveryCity, long reward, int weight) {
        this.id = id;
        this.pickupCity = pickupCity;
        this.deliveryCity = deliveryCity;
        this.reward = reward;
        this.weight = weight;
    }

    public double pathLength() {
        return pickupCity.distanceTo(deliveryCity);
    }

    @Override
    public String toString() {
        return "Task " + id + " (" + pickupCity + " -> " + deliveryCity + ", weight " + weight
                + ", reward " + reward + ")";
    }
}
