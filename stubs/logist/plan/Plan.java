// Stand-in for the simulation platform that loads the agent: a vehicle's moves, pickups and
// deliveries, in order.
package logist.plan;

import java.util.ArrayList;
import java.util.List;

import logist.task.Task;
import logist.topology.Topology.City;

public class Plan {
    public static final Plan EMPTY = new Plan(null);

    private final List<String> actions = new ArrayList<>();
    private City current;
    private double distance = 0;

    public Plan(City start) {
        this.current = start;
    }

    /**
     * This stub adds the shortest-route distance with no adjacency check, unlike logist's Plan,
     * which accepts only a move to a neighbouring city.
     */
    public void appendMove(City city) {
        distance += current.distanceTo(city);
        current = city;
        actions.add("Move(" + city + ")");
    }

    public void appendPickup(Task task) {
        actions.add("Pickup(" + task.id + ")");
    }

    public void appendDelivery(Task task) {
        actions.add("Delivery(" + task.id + ")");
    }

    public double totalDistance() {
        return distance;
    }

    @Override
    public String toString() {
        return actions.toString();
    }
}
