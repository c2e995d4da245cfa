// Stand-in for the simulation platform that loads the agent: an agent's id and vehicles.
package logist.agent;

import java.util.List;

import logist.simulation.Vehicle;

public class Agent {
    private final int id;
    private final List<Vehicle> vehicles;

    public Agent(int id, List<Vehicle> vehicles) {
        this.id = id;
        this.vehicles = vehicles;
    }

    public int id() {
        return id;
    }

    public List<Vehicle> vehicles() {
        return vehicles;
    }
}
