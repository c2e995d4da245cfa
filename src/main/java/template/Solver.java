/*
 * Builds and improves pickup-and-delivery schedules, where a schedule maps each vehicle to an
 * ordered list of pickup and delivery actions. initialSolution inserts a new task into a previous
 * schedule, or puts it on the largest vehicle when there is none. solve then runs a timed local
 * search: chooseNeighbours relocates one task to other vehicles at every feasible position, and
 * chooseLocal picks the next schedule, usually the cheapest. A schedule becomes Plans by following
 * shortest paths between action cities, costing distance times each vehicle's cost per km.
 * localChoiceProbability and optimalSolution are static, so overlapping solve calls would share
 * them.
 */
package template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import logist.plan.Plan;
import logist.simulation.Vehicle;
import logist.task.Task;
import logist.topology.Topology;

public class Solver {
    /**
     * Chance that chooseLocal takes the cheapest neighbour rather than a random one; solve sets it
     * before every step.
     */
    private static double localChoiceProbability;
    /**
     * Cheapest schedule found so far by the running solve call.
     */
    private static Solution optimalSolution;

    /**
     * One step in a vehicle's schedule; equality compares only the operation and the task id.
     */
    public static class Action {
        private Task task;
        private Operation operation;

        enum Operation {
            PICKUP,
            DELIVERY
        }

        public Action(Operation operation, Task task) {
            this.task = task;
            this.operation = operation;
        }

        @Override
        public String toString() {
            // This text feeds Solution.toString, which chooseNeighbours uses as a key to drop
            // duplicate schedules.
            return this.operation + "(" + this.task.id + ")";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Action otherAction = (Action) o;

            // Comparing ids rather than Task references lets a newly built Action match, and so
            // remove, one built from another Task instance of the same task.
            if (this.operation == otherAction.operation && this.task.id == otherAction.getTask().id) return true;
            return false;
        }

        public Task getTask() {
            return task;
        }

        public Operation getOperation() {
            return operation;
        }
    }


    /**
     * clone gives each vehicle a new list but shares the Action and CustomVehicle objects, so
     * editing a cloned list leaves the original schedule unchanged.
     */
    public static class ClonableHashMap extends HashMap<CustomVehicle, ArrayList<Action>>{
        @Override
        public ClonableHashMap clone() {
            ClonableHashMap newHashMap = new ClonableHashMap();
            for(CustomVehicle vehicle: this.keySet()) {
                newHashMap.put(vehicle, (ArrayList<Action>) this.get(vehicle).clone());
            }

            return newHashMap;
        }
    }

    public static class Solution {
        private ClonableHashMap actions;

        public Solution(ClonableHashMap actions) {
            this.actions = actions;
        }

        public ClonableHashMap getActions() {
            return actions;
        }

        @Override
        public String toString() {
            String str = "Solution:\n";
            // The result is also the key that deduplicates neighbours in chooseNeighbours.
            for (CustomVehicle v : actions.keySet()) {
                str += "Vehicle (" + v.id() + ") " + actions.get(v).toString() + "\n";
            }

            return str;
        }

        @Override
        public Solution clone() {
            return new Solution(actions.clone());
        }

        /**
         * Sorting by id gives getPlans a fixed order, which lets getCost find vehicle v's plan
         * with plans.get(v.id()); that lookup holds when the ids run 0 to n-1.
         */
        public List<CustomVehicle> getVehicles() {
            ArrayList<CustomVehicle> vehicles = new ArrayList<>(actions.keySet());
            Collections.sort(vehicles, new Comparator<CustomVehicle>() {
                @Override
                public int compare(CustomVehicle v1, CustomVehicle v2) {
                    return Integer.compare(v1.id(), v2.id());
                }
            });


            return vehicles;
        }

        public CustomVehicle getRandomVehicle() {
            ArrayList<CustomVehicle> vehiclesWithTasks = new ArrayList<>();

            // Only vehicles with at least one action are candidates; if every list is empty, the
            // get below throws IndexOutOfBoundsException.
            for (CustomVehicle v: this.getVehicles()) {
                if (this.actions.get(v).size() != 0) {
                    vehiclesWithTasks.add(v);
                }
            }

            return vehiclesWithTasks.get((int) Math.floor(Math.random() * vehiclesWithTasks.size()));
        }

        public double getCost() {
            double cost = 0;
            List<Plan> plans = this.getPlans();

            for (CustomVehicle v: this.getVehicles()) {
                // Each vehicle adds its plan distance times its cost per km; for example, 120 km
                // at 5 per km adds 600.
                cost += plans.get(v.id()).totalDistance() * v.costPerKm();
            }

            return cost;
        }

        public List<Plan> getPlans() {
            ArrayList<Plan> plans = new ArrayList<>();
            for (CustomVehicle v: this.getVehicles()) {
                // Idle vehicles get Plan.EMPTY, so the list keeps one entry per vehicle in
                // getVehicles order.
                if (this.actions.get(v).size() == 0) {
                    plans.add(Plan.EMPTY);

                } else {
                    // Create plan and add it
                    Plan plan = new Plan(v.homeCity());

                    // currentCity tracks where the vehicle stands, so each leg starts at the
                    // previous action's city, and consecutive actions in the same city add no
                    // moves.
                    Topology.City currentCity = v.homeCity();
                    for (Action action : this.actions.get(v)) {
                        if (action.getOperation() == Action.Operation.PICKUP) {
                            Task task = action.getTask();

                            // Travel to pickup city
                            if (currentCity.id != task.pickupCity.id) {
                                // Every city on the route is appended as a separate move.
                                for (Topology.City city : currentCity.pathTo(task.pickupCity)) {
                                    plan.appendMove(city);
                                }

                                currentCity = task.pickupCity;
                            }

                            plan.appendPickup(task);
                        } else {
                            Task task = action.getTask();

                            // Travel to delivery location
                            if (currentCity.id != task.deliveryCity.id) {
                                for (Topology.City city : currentCity.pathTo(task.deliveryCity)) {
                                    plan.appendMove(city);
                                }
                                currentCity = task.deliveryCity;
                            }

                            plan.appendDelivery(task);
                        }
                    }

                    plans.add(plan);
                }

            }

            return plans;
        }
    }

    /**
     * Holds its own copy of a vehicle's data. It does not override equals, so as a HashMap key it
     * matches only the same object.
     */
    public static class CustomVehicle {
        private int id;
        private boolean real;
        private int capacity;
        private int costPerKm;
        private Topology.City homeCity;

        public CustomVehicle(int id, boolean real, int capacity, int costPerKm, Topology.City homeCity) {
            this.id = id;
            this.real = real;
            this.capacity = capacity;
            this.costPerKm = costPerKm;
            this.homeCity = homeCity;
        }


        public int id() {
            return id;
        }

        public boolean isReal() {
            return real;
        }

        public int capacity() {
            return capacity;
        }

        public int costPerKm() {
            return costPerKm;
        }

        public Topology.City homeCity() {
            return homeCity;
        }
    }

    public static List<CustomVehicle> getCustomVehicles(List<Vehicle> vehicles) {
        ArrayList<CustomVehicle> customVehicles = new ArrayList<>();

        for (Vehicle v : vehicles) {
            // Wraps each platform vehicle in input order and marks it as real.
            CustomVehicle customV = new CustomVehicle(v.id(), true, v.capacity(), v.costPerKm(), v.homeCity());
            customVehicles.add(customV);
        }

        return customVehicles;
    }

    public static boolean checkCapacity(CustomVehicle vehicle, ArrayList<Action> vehicleActions) {
        boolean validCapacity = true;

        // Replays the schedule from an empty vehicle: a pickup subtracts the task weight, a
        // delivery adds it back, and any moment below zero rejects the schedule. For example,
        // capacity 30 with pickups of 20 and 15 before any delivery fails at -5.
        int leftCapacity = vehicle.capacity();
        for (Action action : vehicleActions) {
            if (action.getOperation() == Action.Operation.PICKUP) {
                leftCapacity -= action.getTask().weight;
                if (leftCapacity < 0) {
                    validCapacity = false;
                    break;
                }
            } else {
                leftCapacity += action.getTask().weight;
            }
        }

        return validCapacity;
    }

    public static Solution initialSolution(Solution lastSolution, List<CustomVehicle> vehicles, Task task) {
        // Without a previous schedule, the task goes to the vehicle with the largest capacity (the
        // first one on ties), and every other vehicle gets an empty list, so this branch never
        // returns null.
        if (lastSolution == null) {
            // Find biggest vehicle
            CustomVehicle biggestVehicle = vehicles.get(0);
            for (CustomVehicle vehicle : vehicles) {
                if (vehicle.capacity() > biggestVehicle.capacity()) {
                    biggestVehicle = vehicle;
                }
            }

            // Create empty actions structure
            ClonableHashMap actions = new ClonableHashMap();

            // Assign the task to the biggest vehicle
            for (CustomVehicle vehicle : vehicles) {
                if (vehicle.id() != biggestVehicle.id()) {
                    actions.put(vehicle, new ArrayList<Action>());
                } else {
                    ArrayList<Action> vehicleActions = new ArrayList<>();

                    vehicleActions.add(new Action(Action.Operation.PICKUP, task));
                    vehicleActions.add(new Action(Action.Operation.DELIVERY, task));

                    actions.put(vehicle, vehicleActions);
                }
            }

            return new Solution(actions);
        } else {
            // Clone last solution
            ClonableHashMap actions = lastSolution.getActions().clone();

            // Create default solution with new task added
            for (CustomVehicle vehicle : vehicles) {
                // Add task
                ArrayList<Action> vehicleActions = (ArrayList<Action>) actions.get(vehicle).clone();
                // The new task is placed at the front of a vehicle's schedule, picked up and then
                // delivered at once. Vehicles are tried in list order, and the first one whose
                // capacity check passes takes it.
                vehicleActions.add(0, new Action(Action.Operation.PICKUP, task));
                vehicleActions.add(1, new Action(Action.Operation.DELIVERY, task));

                // Check capacity constraint
                if (checkCapacity(vehicle, vehicleActions)) {
                    actions.put(vehicle, vehicleActions);

                    return new Solution(actions);
                }
            }
        }

        // This is reached only when no vehicle can take the task at the front of its schedule;
        // askPrice then places no bid.
        return null;
    }

    /**
     * Local search that stops 500 ms before timeout_solve. Each step moves to a neighbour, and the
     * cheapest solution seen is returned. optimalSolution is static and is reset on every call.
     */
    public static Solution solve(Solution initialSolution, List<CustomVehicle> vehicles, List<Task> tasks, long timeout_solve) {
        long time_start = System.currentTimeMillis();

        // The search works on clones, so the caller's initial solution object is not modified.
        optimalSolution = initialSolution.clone();

        Solution current = initialSolution.clone();

        while (System.currentTimeMillis() - time_start < timeout_solve - 500) {
            // At 0.99, about one step in a hundred moves to a random neighbour instead of the
            // cheapest, which can carry the search out of a local minimum.
            localChoiceProbability = 0.99;

            List<Solution> neighbours = chooseNeighbours(current.clone(), tasks);

            // If we have no neighbours
            if (neighbours.isEmpty()) {
                // The same current schedule is retried and may draw a different random vehicle;
                // with a single vehicle there are never neighbours, and the loop runs until the
                // time limit.
                continue;
            }
            current = chooseLocal(neighbours, vehicles, tasks);

            // current can be costlier than optimalSolution because chooseLocal may return a worse
            // neighbour; only a strictly cheaper schedule replaces the best.
            if (optimalSolution.getCost() > current.getCost()) {
                optimalSolution = current;
            }
        }

        return optimalSolution;
    }


    /* Get different ways for the vehicles to accomplish the initialSolution tasks */
    public static List<Solution> chooseNeighbours(Solution current, List<Task> tasks) {
        // Choose vehicle to put randomly a task from (random because of the next steps)
        CustomVehicle randomVehicle = current.getRandomVehicle();

        List<CustomVehicle> vehicles = current.getVehicles();
        // Keying by toString keeps one neighbour per distinct printed schedule.
        HashMap<String, Solution> solutions = new HashMap<>();

        /* Move the first task of the random vehicle to each other vehicle where possible */
        for (CustomVehicle v : vehicles) {
            if (v.id() != randomVehicle.id()) {
                ClonableHashMap actions = current.getActions().clone();
                ArrayList<Action> randomVehicleActions = actions.get(randomVehicle);
                ArrayList<Action> vVehicleActions = actions.get(v);

                // Remove old task (random)
                Action randomFirstPickup = randomVehicleActions.get(0);
                randomVehicleActions.remove(randomFirstPickup);
                Action randomFirstDelivery = new Action(Action.Operation.DELIVERY, randomFirstPickup.getTask());
                randomVehicleActions.remove(randomFirstDelivery);

                // Add this task at the start of new vehicle
                vVehicleActions.add(0, randomFirstPickup);
                vVehicleActions.add(1, randomFirstDelivery);

                if (checkCapacity(v, vVehicleActions)) {
                    actions.put(randomVehicle, randomVehicleActions);
                    actions.put(v, vVehicleActions);

                    Solution alternativeSolution = new Solution(actions);
                    solutions.put(alternativeSolution.toString(), alternativeSolution);

                    /* Try every position for the couple (pickup,delivery) of the moved task */
                    ArrayList<Action> vehicleActions = (ArrayList<Action>) actions.get(v).clone();
                    Action newPickup = vehicleActions.get(0);
                    Action newDelivery = vehicleActions.get(1);
                    vehicleActions.remove(newPickup);
                    vehicleActions.remove(newDelivery);

                    // The delivery goes in first at posDelivery of at least 1, then the pickup at
                    // or before it, so the pickup always precedes the delivery. For example, with
                    // two other actions there are 2 + 3 = 5 placements; with none, the loop is
                    // skipped.
                    for (int posDelivery = 1; posDelivery <= vehicleActions.size(); posDelivery++) {
                        for (int posPickup = 0; posPickup <= posDelivery; posPickup++) {
                            // Each placement starts from alternativeSolution, where the random
                            // vehicle has already lost the moved task, and replaces only v's list.
                            ClonableHashMap newActions = alternativeSolution.getActions().clone();
                            ArrayList<Action> copyVehicleActions = (ArrayList<Action>) vehicleActions.clone();
                            copyVehicleActions.add(posDelivery, newDelivery);
                            copyVehicleActions.add(posPickup, newPickup);

                            if (checkCapacity(v, copyVehicleActions)) {
                                newActions.put(v, copyVehicleActions);

                                Solution newSolution = new Solution(newActions);
                                solutions.put(newSolution.toString(), newSolution);
                            }
                        }
                    }
                }
            }
        }

        return new ArrayList<Solution>(solutions.values());
    }


    public static Solution chooseLocal(List<Solution> solutions, List<CustomVehicle> vehicles, List<Task> tasks) {
        // With probability localChoiceProbability the cheapest neighbour is returned (the first
        // one on ties); otherwise a uniformly random one is returned.
        if (Math.random() < localChoiceProbability) {
            // Choose best solution in terms of cost
            Solution bestS = solutions.get(0);
            for (Solution candidate : solutions) {
                if (candidate.getCost() < bestS.getCost()) {
                    bestS = candidate;
                }
            }

            return bestS;
        } else {
            return solutions.get((int) Math.floor(Math.random() * solutions.size()));
        }
    }
}
