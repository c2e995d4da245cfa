// Stand-in for the simulation platform that loads the agent: what the platform calls on an auction
// agent.
package logist.behavior;

import java.util.List;

import logist.agent.Agent;
import logist.plan.Plan;
import logist.simulation.Vehicle;
import logist.task.Task;
import logist.task.TaskDistribution;
import logist.task.TaskSet;
import logist.topology.Topology;

public interface AuctionBehavior {
    void setup(Topology topology, TaskDistribution distribution, Agent agent);

    /** The agent's bid for the task, or null for no bid. */
    Long askPrice(Task task);

    /** bids is indexed by agent id. */
    void auctionResult(Task previous, int winner, Long[] bids);

    /** One plan per vehicle, in the order of vehicles. */
    List<Plan> plan(List<Vehicle> vehicles, TaskSet tasks);
}
