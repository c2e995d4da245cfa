/*
 * Drives BiddingHistory through the calls the platform makes: setup, askPrice, auctionResult and
 * plan. It uses a five-city line map where a uniform task distribution is built per test, and
 * agent 0 is the one under test. The auction helper invents the opponent's bid one above or one
 * below the agent's, so the reported winner really bid lowest. Plans are checked by parsing
 * Plan.toString. The task, vehicle and assertEachTaskOnce helpers are package-visible so
 * SolverTest can reuse them.
 */
package template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import logist.agent.Agent;
import logist.plan.Plan;
import logist.simulation.Vehicle;
import logist.task.Task;
import logist.task.TaskDistribution;
import logist.task.TaskSet;
import logist.topology.Topology;

/** The agent's jobs, called as the platform calls them. Agent 0 is under test; agent 1 is its opponent. */
public class BiddingHistoryTest {
    // A -100- B -500- C -300- D, and A -50- E.
    static final Topology TOPOLOGY = new Topology(new String[] {"A", "B", "C", "D", "E"},
            new int[][] {{0, 1, 100}, {1, 2, 500}, {2, 3, 300}, {0, 4, 50}});

    /**
     * from and to index TOPOLOGY's cities, and the reward is 0 because these tasks have not yet
     * been sold.
     */
    static Task task(int id, int from, int to, int weight) {
        return new Task(id, TOPOLOGY.cities().get(from), TOPOLOGY.cities().get(to), 0, weight);
    }

    static Vehicle vehicle(int id, int capacity, int costPerKm, int home) {
        return new Vehicle(id, capacity, costPerKm, TOPOLOGY.cities().get(home));
    }

    /**
     * Every pair gets probability 1 / (n - 1) = 0.25 for the five cities, the diagonal included
     * since Arrays.fill covers it, and weight 5; the agent always has id 0.
     */
    private static BiddingHistory setUp(List<Vehicle> vehicles) {
        int n = TOPOLOGY.cities().size();
        double[][] probabilities = new double[n][n];
        int[][] weights = new int[n][n];
        for (int i = 0; i < n; i++) {
            Arrays.fill(probabilities[i], 1.0 / (n - 1));
            Arrays.fill(weights[i], 5);
        }
        BiddingHistory agent = new BiddingHistory();
        agent.setup(TOPOLOGY, new TaskDistribution(probabilities, weights), new Agent(0, vehicles));
        return agent;
    }

    /** Asks for a bid, then reports the winner; the task handed back carries the winning bid. */
    private static Task auction(BiddingHistory agent, Task task, int winner) {
        Long bid = agent.askPrice(task);
        assertNotNull(bid);
        // Index 0 is the agent's own bid; the opponent's is set one higher when agent 0 should win
        // and one lower when it should lose.
        Long[] bids = {bid, winner == 0 ? bid + 1 : bid - 1};
        Task sold = new Task(task.id, task.pickupCity, task.deliveryCity, bids[winner], task.weight);
        agent.auctionResult(sold, winner, bids);
        return sold;
    }

    /**
     * Strips the brackets from a string like "[Move(B), Pickup(0)]" and splits on ", "; an empty
     * plan "[]" gives a list holding one empty string, which matches no action.
     */
    static List<String> actions(Plan plan) {
        String listed = plan.toString();
        return Arrays.asList(listed.substring(1, listed.length() - 1).split(", "));
    }

    /** Each task is picked up once and delivered once, by one vehicle, pickup first. */
    static void assertEachTaskOnce(List<Plan> plans, List<Task> tasks) {
        for (Task task : tasks) {
            String pickup = "Pickup(" + task.id + ")";
            String delivery = "Delivery(" + task.id + ")";
            int holders = 0;
            for (Plan plan : plans) {
                List<String> actions = actions(plan);
                // A plan that holds either action of the task must hold both, exactly once each,
                // with the pickup first.
                if (actions.contains(pickup) || actions.contains(delivery)) {
                    holders++;
                    assertEquals(1, Collections.frequency(actions, pickup));
                    assertEquals(1, Collections.frequency(actions, delivery));
                    assertTrue(actions.indexOf(pickup) < actions.indexOf(delivery));
                }
            }
            // holders counts the plans that touch the task, so a task split across two vehicles or
            // left out fails here.
            assertEquals(task + " in " + plans, 1, holders);
        }
    }

    @Test
    public void bidsAtLeastTwoThirdsOfThePathUntilTheOpponentWinsAndNothingForATaskTooHeavy() {
        // One vehicle with capacity 50 and 1 per km at A; winning task 0 (C to D) puts that task
        // on its route.
        BiddingHistory agent = setUp(Arrays.asList(vehicle(0, 50, 1, 0)));
        auction(agent, task(0, 2, 3, 10), 0);

        // From home to the won task's pickup: it adds no cost, so only the floor of 2/3 of 600 km
        // lifts the bid above 100.
        assertEquals(400L, (long) agent.askPrice(task(1, 0, 2, 10)));
        // Weight 51 exceeds the only vehicle's capacity of 50, so no bid is made.
        assertNull(agent.askPrice(task(2, 0, 1, 51)));
    }

    @Test
    public void plansEachWonTaskOnceAndLeavesOutTheLostOne() {
        List<Vehicle> vehicles = Arrays.asList(vehicle(0, 30, 2, 0), vehicle(1, 50, 1, 3));
        BiddingHistory agent = setUp(vehicles);
        // The agent wins B to C (weight 10) and C to D (weight 20); the A to E task is then lost.
        List<Task> won = Arrays.asList(auction(agent, task(0, 1, 2, 10), 0), auction(agent, task(1, 2, 3, 20), 0));
        auction(agent, task(2, 0, 4, 5), 1);

        List<Plan> plans = agent.plan(vehicles, new TaskSet(won));

        // One plan per vehicle, even if a vehicle carries nothing.
        assertEquals(2, plans.size());
        assertEachTaskOnce(plans, won);
        // "(2)" would appear only as Pickup(2) or Delivery(2), so this shows the lost task was not
        // planned.
        assertFalse(plans.toString().contains("(2)"));
    }

    @Test
    public void plansNothingWhenNothingIsWon() {
        List<Vehicle> vehicles = Arrays.asList(vehicle(0, 30, 2, 0), vehicle(1, 50, 1, 3));
        List<Plan> plans = setUp(vehicles).plan(vehicles, new TaskSet(Collections.emptyList()));

        assertEquals(2, plans.size());
        for (Plan plan : plans) {
            // assertSame requires the shared Plan.EMPTY instance itself, not merely a plan with no
            // actions.
            assertSame(Plan.EMPTY, plan);
        }
    }

    @Test
    public void scalesTheMarginalCostByRoundWithAFloorOf100() {
        // With one vehicle the search finds no neighbour, so the marginal cost is the insertion's.
        BiddingHistory agent = setUp(Arrays.asList(vehicle(0, 50, 1, 0)));
        // Round 0: A to E costs 50; 0.7 * 50 is below the floor.
        Task near = task(0, 0, 4, 10);
        // Round 0 factor 0.7 times 50 km at 1 per km gives 35, raised to the floor of 100.
        assertEquals(100L, (long) agent.askPrice(near));
        // The loss advances the round without giving the agent the task, so the next price still
        // starts from an empty route at A: A to C is 100 + 500 = 600, plus 300 to D, making 900 *
        // 0.85 = 765.
        agent.auctionResult(near, 1, new Long[] {100L, 90L});
        // Round 1: from A, C to D costs 600 + 300.
        assertEquals((long) (900 * 0.85), (long) agent.askPrice(task(1, 2, 3, 10)));
    }

    @Test
    public void setupFailsWithTheCauseWhenTheSettingsFileIsMissing() {
        // The path is relative, so the test must run from the project root where config holds the
        // file.
        File settings = new File("config/settings_auction.xml");
        File aside = new File("config/settings_auction.xml.aside");
        // Moving the file aside makes setup unable to read it; the assertion also fails if the
        // file was not there to begin with.
        assertTrue(settings.renameTo(aside));
        try {
            setUp(Arrays.asList(vehicle(0, 50, 1, 0)));
            fail();
        } catch (IllegalStateException e) {
            // setup must wrap the read failure in IllegalStateException and keep the original
            // exception as its cause.
            assertNotNull(e.getCause());
        } finally {
            // Runs even when the test fails, so the settings file is always put back for later
            // tests.
            assertTrue(aside.renameTo(settings));
        }
    }
}
