// Plays the part of the simulation platform that loads the agent: two agents bid for six tasks on
// a small map, the lowest bid wins each, and then both agents plan the tasks they won.
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import logist.agent.Agent;
import logist.plan.Plan;
import logist.simulation.Vehicle;
import logist.task.Task;
import logist.task.TaskDistribution;
import logist.task.TaskSet;
import logist.topology.Topology;
import logist.topology.Topology.City;
import template.BiddingHistory;

public class AuctionExample {
    public static void main(String[] args) {
        // Each road is {from, to, km} indexing the names, and a move between any two cities costs
        // their shortest road distance.
        Topology topology = new Topology(
                new String[] {"Geneva", "Lausanne", "Bern", "Basel", "Zurich", "Lucerne"},
                new int[][] {{0, 1, 62}, {1, 2, 101}, {2, 3, 97}, {2, 5, 111}, {3, 4, 87}, {4, 5, 52}, {1, 5, 170}});
        List<City> cities = topology.cities();
        int n = cities.size();
        double[][] probabilities = new double[n][n];
        int[][] weights = new int[n][n];
        for (int from = 0; from < n; from++) {
            for (int to = 0; to < n; to++) {
                // Every other city is an equally likely destination, with six cities each getting
                // 1.0 / 5 = 0.2, and a city never sends a task to itself.
                probabilities[from][to] = from == to ? 0 : 1.0 / (n - 1);
                // Expected weights run from 3 to 6; from 2 to 5, for example, gives 3 + 7 % 4 = 6.
                weights[from][to] = 3 + (from + to) % 4;
            }
        }
        TaskDistribution distribution = new TaskDistribution(probabilities, weights);

        // Each inner list is one agent's fleet, Vehicle(id, capacity, costPerKm, home); ids
        // restart at 0 per fleet because they later index that agent's list of plans.
        List<List<Vehicle>> vehicles = Arrays.asList(
                Arrays.asList(new Vehicle(0, 30, 5, cities.get(0)), new Vehicle(1, 20, 4, cities.get(4))),
                Arrays.asList(new Vehicle(0, 25, 6, cities.get(2)), new Vehicle(1, 35, 3, cities.get(3))));
        BiddingHistory[] agents = new BiddingHistory[2];
        List<List<Task>> wonTasks = new ArrayList<>();
        for (int a = 0; a < agents.length; a++) {
            agents[a] = new BiddingHistory();
            agents[a].setup(topology, distribution, new Agent(a, vehicles.get(a)));
            wonTasks.add(new ArrayList<>());
        }

        // Each task is {pickup city, delivery city, weight}.
        int[][] auctioned = {{0, 4, 10}, {3, 1, 6}, {5, 0, 12}, {2, 4, 8}, {1, 3, 5}, {4, 2, 15}};
        for (int id = 0; id < auctioned.length; id++) {
            City pickup = cities.get(auctioned[id][0]);
            City delivery = cities.get(auctioned[id][1]);
            // The task offered for bids carries reward 0, since its price is not known until the
            // auction ends.
            Task offered = new Task(id, pickup, delivery, 0, auctioned[id][2]);
            Long[] bids = new Long[agents.length];
            int winner = 0;
            for (int a = 0; a < agents.length; a++) {
                bids[a] = agents[a].askPrice(offered);
                // The lowest bid wins, and the strict comparison keeps the lower agent index on a
                // tie.
                if (bids[a] < bids[winner]) {
                    winner = a;
                }
            }
            // The winner is paid its bid, so the task it gets carries the bid as its reward.
            Task sold = new Task(id, pickup, delivery, bids[winner], auctioned[id][2]);
            for (BiddingHistory agent : agents) {
                // Every agent, the loser too, sees the winner and all bids, so each can follow the
                // other's bidding.
                agent.auctionResult(sold, winner, bids);
            }
            wonTasks.get(winner).add(sold);
            System.out.println(sold + ": bids " + Arrays.toString(bids) + ", won by agent " + winner);
        }

        for (int a = 0; a < agents.length; a++) {
            List<Plan> plans = agents[a].plan(vehicles.get(a), new TaskSet(wonTasks.get(a)));
            for (Vehicle vehicle : vehicles.get(a)) {
                // plan returns one plan per vehicle in fleet order, so a vehicle's id is also its
                // position in the list.
                Plan plan = plans.get(vehicle.id());
                // Cost is distance times the vehicle's rate; 62 km at 5 per km, for example, costs
                // 310.
                System.out.println("Agent " + a + ", vehicle " + vehicle.id() + ": " + plan + ", "
                        + plan.totalDistance() + " km, cost " + plan.totalDistance() * vehicle.costPerKm());
            }
        }
    }
}
