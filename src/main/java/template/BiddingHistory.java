/*
 * Auction agent that prices each offered task by the extra delivery cost of adding it to the tasks
 * already won, then turns that cost into a bid using the round count, past bid totals and running
 * profit. setup reads the timeouts and precomputes per-city weights. askPrice solves a tentative
 * schedule that includes the new task and keeps it in pendingBestSolution. auctionResult promotes
 * that schedule to bestSolution only when this agent wins, so askPrice must run before the
 * matching auctionResult. plan then rebuilds bestSolution with the task objects given at planning
 * time.
 */
package template;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import logist.LogistSettings;
import logist.agent.Agent;
import logist.behavior.AuctionBehavior;
import logist.config.Parsers;
import logist.plan.Plan;
import logist.simulation.Vehicle;
import logist.task.Task;
import logist.task.TaskDistribution;
import logist.task.TaskSet;
import logist.topology.Topology;

public class BiddingHistory implements AuctionBehavior {

    private Topology topology;
    private TaskDistribution distribution;
    private Agent agent;
    private double profit = 0;
    /**
     * Marginal cost from the latest askPrice; auctionResult reads it to book profit when that task
     * is won.
     */
    private double lastMarginalCost;
    /**
     * Sum of the cost reductions, as positive amounts, from bids whose marginal cost came out
     * negative.
     */
    private double expectedReward = 0;
    private List<Long> ownBids = new ArrayList<>();
    private List<Long> opponentBids = new ArrayList<>();
    /**
     * Running totals of every recorded bid; from round 4 on, their ratio scales this agent's bids.
     */
    private Long ownBidsSum = 0L;
    private Long opponentBidsSum = 0L;

    private List<Solver.CustomVehicle> customVehicles;
    private List<Task> wonTasks = new ArrayList<>();
    private List<Task> opponentWonTasks = new ArrayList<>();
    /**
     * Schedule covering the won tasks only; it is the starting point for inserting the next
     * offered task.
     */
    private Solver.Solution bestSolution;
    /**
     * Schedule including the task currently being priced; it becomes bestSolution if that task is
     * won, otherwise the next askPrice overwrites it.
     */
    private Solver.Solution pendingBestSolution;
    /**
     * Per-city weights computed in setup and normalised so that they sum to 1.
     */
    private double[] importanceFactors;

    /**
     * Time limits in milliseconds from the settings file; askPrice uses timeout_bid to bound the
     * search.
     */
    private long timeout_setup;
    private long timeout_bid;
    private long timeout_plan;

    /**
     * Count of finished auctions, won or lost, which selects the bid formula in askPrice.
     */
    private int round = 0;


    @Override
    public void setup(Topology topology, TaskDistribution distribution, Agent agent) {
        this.topology = topology;
        this.distribution = distribution;
        this.agent = agent;

        LogistSettings ls;
        try {
            // The path is relative to the working directory, and any load failure aborts setup
            // with an IllegalStateException.
            ls = Parsers.parseSettings("config" + File.separator + "settings_auction.xml");
        } catch (Exception exc) {
            throw new IllegalStateException("There was a problem loading the configuration file.", exc);
        }

        this.timeout_plan = ls.get(LogistSettings.TimeoutKey.PLAN);
        this.timeout_bid = ls.get(LogistSettings.TimeoutKey.BID);
        this.timeout_setup = ls.get(LogistSettings.TimeoutKey.SETUP);
        this.customVehicles = Solver.getCustomVehicles(agent.vehicles());

        this.importanceFactors = new double[topology.cities().size()];
        for (Topology.City c1 : topology.cities()) {
            for (Topology.City c2 : topology.cities()) {
                if (c1.id != c2.id) {
                    // Each term is the probability of a task divided by distance times expected
                    // weight. Visiting both orders of every city pair adds each term twice, which
                    // scales all cities equally and cancels out in the normalisation below.
                    double importanceFactor = distribution.probability(c1, c2) /
                            (c1.distanceTo(c2) * distribution.weight(c1, c2));

                    this.importanceFactors[c1.id] += importanceFactor;

                    importanceFactor = distribution.probability(c2, c1) /
                            (c1.distanceTo(c2) * distribution.weight(c2, c1));

                    this.importanceFactors[c2.id] += importanceFactor;
                }
            }

        }

        // Normalising makes the factors sum to 1; for example, raw values 2, 1 and 1 become 0.5,
        // 0.25 and 0.25.
        double importanceFactorsSum = 0;
        for (Topology.City c : topology.cities()) {
            importanceFactorsSum += this.importanceFactors[c.id];
        }

        for (Topology.City c : topology.cities()) {
            this.importanceFactors[c.id] = this.importanceFactors[c.id] / importanceFactorsSum;
        }
    }

    /**
     * The bids array is indexed by agent id and holds every agent's bid for the task just
     * auctioned.
     */
    @Override
    public void auctionResult(Task previous, int winner, Long[] bids) {
        // Assign won tasks
        if (winner == agent.id()) {
            wonTasks.add(previous);
            // Winning commits the schedule askPrice built for this task, so later insertions start
            // from a schedule that already contains it; profit is booked as the reward minus the
            // marginal cost estimated at bid time.
            bestSolution = pendingBestSolution;

            // Update profits
            profit += previous.reward - lastMarginalCost;

            System.out.println("Agent " + winner + " gets " + previous.toString());
        } else {
            opponentWonTasks.add(previous);
        }

        // Record own and opponent bids
        int opponentId = agent.id() == 0 ? 1 : 0;
        // The opponent id is derived as whichever of 0 and 1 this agent is not, so exactly two
        // bidders are expected.
        this.ownBids.add(bids[agent.id()]);
        this.ownBidsSum += bids[agent.id()];
        this.opponentBids.add(bids[opponentId]);
        this.opponentBidsSum += bids[opponentId];

        this.round++;
    }

    /**
     * Returns the bid, or null to abstain; each call overwrites pendingBestSolution and
     * lastMarginalCost.
     */
    @Override
    public Long askPrice(Task task) {
        // Configure tasks
        List<Task> tasks = new ArrayList<>(wonTasks);
        // The candidate list is the won tasks plus the offered one, and wonTasks itself only grows
        // when the auction is won.
        tasks.add(task);

        // Calculate initial solution with new task
        Solver.Solution initialSolution = Solver.initialSolution(
                bestSolution,
                this.customVehicles,
                task
        );

        // No vehicle can carry the task, so don't bid
        if (initialSolution == null) {
            return null;
        }

        // Calculate best solution from initial solution
        long timeout_solve = this.timeout_bid - 1000;
        // The search gets the bid timeout minus 1000 ms, and solve stops a further 500 ms before
        // that limit.
        pendingBestSolution = Solver.solve(
                initialSolution,
                this.customVehicles,
                tasks,
                timeout_solve
        );

        // Calculate marginal cost
        double marginalCost;
        // With no schedule yet, the whole cost of the new schedule is marginal. Otherwise the
        // marginal cost is the cost difference, which can be negative when re-optimising also
        // finds a cheaper route for the old tasks.
        if (bestSolution == null) {
            marginalCost = pendingBestSolution.getCost();
        } else {
            marginalCost = pendingBestSolution.getCost() - bestSolution.getCost();
        }

        lastMarginalCost = marginalCost;

        double bid;
        // A negative marginal cost gives a bid of zero, and its size is added to expectedReward.
        if (marginalCost < 0) {
            this.expectedReward -= marginalCost;
            bid = 0;
        } else {
            bid = marginalCost;
        }

        // In the first four rounds the cost is scaled by 0.7, 0.85, 1.0 and 1.15, with a floor of
        // 100; for example, a cost of 400 in round 1 gives max(340, 100) = 340.
        if (round < 4) {
            bid = Math.max(bid * (0.7 + round * 0.15), 100);
        } else {
            // Later the bid is the larger of cost minus 70% of profit and two thirds of cost times
            // the opponent-to-own bid ratio; for example, cost 600, profit 1000 and ratio 1.5 give
            // max(-100, 600) = 600.
            double bidRatio = (double) this.opponentBidsSum / this.ownBidsSum;
            bid = Math.max(bid + (-0.7 * profit), (bid * bidRatio / 3) * 2);
        }

        // While the opponent has won nothing, the bid is held at two thirds of the task's path
        // length or more.
        if (this.opponentWonTasks.isEmpty()) {
            bid = Math.max(bid, task.pathLength() / 3.0 * 2);
        }

        System.out.println("Agent " + this.agent.id() + " has profit " + this.profit);
        System.out.println("Agent " + this.agent.id() + " bids " + bid);

        // The cast drops the fractional part, so 340.9 becomes 340.
        return (long) bid;
    }

    /**
     * Builds the final plans from bestSolution, or empty plans when nothing was won.
     */
    @Override
    public List<Plan> plan(List<Vehicle> vehicles, TaskSet tasks) {
        System.out.println("Agent " + agent.id() + " has tasks " + tasks);
        List<Task> tasksList = new ArrayList<>(tasks);

        // The actions are rebuilt so that each one refers to the Task instance from the planning
        // TaskSet with the same id, rather than the instance kept from bidding; the vehicle keys
        // are reused.
        if (bestSolution != null) {
            System.out.println("Best Solution " + bestSolution.toString());

            // Match task id's with task instances of planning step
            Solver.ClonableHashMap actions = new Solver.ClonableHashMap();
            for (Solver.CustomVehicle v : bestSolution.getActions().keySet()) {
                ArrayList<Solver.Action> actionList = new ArrayList<>();
                for (Solver.Action a : bestSolution.getActions().get(v)) {

                    // Find twin task based on id
                    Task twinTask = null;
                    for (Task t : tasksList) {
                        if (a.getTask().id == t.id) {
                            twinTask = t;
                            break;
                        }
                    }

                    // If no task in the set has a matching id, twinTask stays null and the copied
                    // action carries null.
                    Solver.Action copyAction = new Solver.Action(a.getOperation(), twinTask);
                    actionList.add(copyAction);
                }
                actions.put(v, actionList);
            }
            Solver.Solution finalSolution = new Solver.Solution(actions);

            // getPlans returns one plan per vehicle, in ascending vehicle id order.
            return finalSolution.getPlans();
        } else {
            // With nothing won, each vehicle gets Plan.EMPTY, so the list length still matches the
            // vehicle count.
            ArrayList<Plan> plans = new ArrayList<>();
            for (Vehicle v : vehicles) {
                plans.add(Plan.EMPTY);
            }

            return plans;
        }
    }
}
