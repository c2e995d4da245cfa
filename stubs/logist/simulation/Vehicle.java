// Stand-in for the simulation platform that loads the agent: one of an agent's vehicles.
package logist.simulation;

import logist.topology.Topology.City;

public class Vehicle {
    private final int id;
    private final int capacity;
    private final int costPerKm;
    private final City homeCity;

    public Vehicle(int id, int capacity, int costPerKm, City homeCity) {
        this.id = id;
        this.capacity = capacity;
        this.costPerKm = costPerKm;
        this.homeCity = homeCity;
    }

    public int id() {
        return id;
    }

    public int capacity() {
        return capacity;
    }

    public int costPerKm() {
        return costPerKm;
    }

    public City homeCity() {
        return homeCity;
    }
}
