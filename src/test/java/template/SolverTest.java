/*
 * Tests the static parts of Solver directly on small hand-built routes: capacity checking along a
 * route, the insertion that builds an initial solution, neighbour generation and solve. It reuses
 * BiddingHistoryTest's task and vehicle helpers. A solution is judged valid when its plans carry
 * every task once, pickup before delivery, and no vehicle's route exceeds its capacity.
 */
package template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static template.BiddingHistoryTest.task;
import static template.BiddingHistoryTest.vehicle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import logist.task.Task;
import template.Solver.Action;
import template.Solver.CustomVehicle;
import template.Solver.Solution;

/** The rules that bidding and planning rest on. */
public class SolverTest {
    /**
     * Arguments alternate an operation and its task, so an odd count throws
     * ArrayIndexOutOfBoundsException and a wrong type throws ClassCastException.
     */
    private static ArrayList<Action> route(Object... operationsAndTasks) {
        ArrayList<Action> actions = new ArrayList<>();
        for (int i = 0; i < operationsAndTasks.length; i += 2) {
            actions.add(new Action((Action.Operation) operationsAndTasks[i], (Task) operationsAndTasks[i + 1]));
        }
        return actions;
    }

    private static final Action.Operation P = Action.Operation.PICKUP;
    private static final Action.Operation D = Action.Operation.DELIVERY;

    @Test
    public void checkCapacityTracksTheLoadAlongTheRoute() {
        // The only vehicle has capacity 30.
        CustomVehicle vehicle = Solver.getCustomVehicles(Arrays.asList(vehicle(0, 30, 1, 0))).get(0);
        Task twenty = task(0, 0, 1, 20);
        Task fifteen = task(1, 1, 2, 15);

        // Both pickups first puts 20 + 15 = 35 on board, over 30.
        assertFalse(Solver.checkCapacity(vehicle, route(P, twenty, P, fifteen)));
        // Delivering the first task before the second pickup keeps the load at 20, then 15.
        assertTrue(Solver.checkCapacity(vehicle, route(P, twenty, D, twenty, P, fifteen)));
    }

    @Test
    public void initialSolutionGivesTheTaskToTheBiggestVehicleThenToTheFirstWithRoom() {
        List<CustomVehicle> vehicles = Solver.getCustomVehicles(
                Arrays.asList(vehicle(0, 10, 1, 0), vehicle(1, 50, 1, 1), vehicle(2, 30, 1, 2)));
        Task first = task(0, 0, 1, 5);
        Task second = task(1, 1, 2, 20);

        // A null previous solution means starting from empty routes; the weight-5 task goes to
        // vehicle 1, whose capacity 50 is the largest, though vehicle 0 could also carry it.
        Solution initial = Solver.initialSolution(null, vehicles, first);
        assertEquals(route(P, first, D, first), initial.getActions().get(vehicles.get(1)));
        assertTrue(initial.getActions().get(vehicles.get(0)).isEmpty());

        Solution next = Solver.initialSolution(initial, vehicles, second);
        // The new task's pickup and delivery go in front of the existing route.
        assertEquals(route(P, second, D, second, P, first, D, first), next.getActions().get(vehicles.get(1)));
        assertTrue(next.getActions().get(vehicles.get(0)).isEmpty());
        // The earlier solution is unchanged, so initialSolution builds a new one rather than
        // editing its input.
        assertEquals(route(P, first, D, first), initial.getActions().get(vehicles.get(1)));

        // Weight 51 exceeds every capacity (10, 50, 30), giving null.
        assertNull(Solver.initialSolution(next, vehicles, task(2, 0, 3, 51)));
    }

    @Test
    public void neighboursAndSolveKeepEveryTaskOnceInOrderAndWithinCapacity() {
        // Vehicle 0 has capacity 30 at A, and vehicle 1 has capacity 20 at D.
        List<CustomVehicle> vehicles = Solver.getCustomVehicles(Arrays.asList(vehicle(0, 30, 2, 0), vehicle(1, 20, 1, 3)));
        List<Task> tasks = Arrays.asList(task(0, 1, 2, 25), task(1, 2, 3, 15), task(2, 3, 4, 10));
        Solver.ClonableHashMap actions = new Solver.ClonableHashMap();
        // The 25- and 15-weight tasks are carried one after the other, so the load never passes
        // 25; vehicle 1's task of 10 fits its 20.
        actions.put(vehicles.get(0), route(P, tasks.get(0), D, tasks.get(0), P, tasks.get(1), D, tasks.get(1)));
        actions.put(vehicles.get(1), route(P, tasks.get(2), D, tasks.get(2)));
        Solution start = new Solution(actions);

        // The vehicle a task is moved from is random, so both are tried in turn over the calls.
        for (int call = 0; call < 20; call++) {
            // Every neighbour must still be valid, whichever move produced it.
            List<Solution> neighbours = Solver.chooseNeighbours(start, tasks);
            for (Solution neighbour : neighbours) {
                assertValid(neighbour, tasks);
            }
        }

        Solution solved = Solver.solve(start, vehicles, tasks, 600);
        assertValid(solved, tasks);
        // solve must return no worse a cost than the solution it started from.
        assertTrue(solved.getCost() <= start.getCost());
    }

    /**
     * Checks each task once via the plans, then every vehicle's route against its own capacity.
     */
    private static void assertValid(Solution solution, List<Task> tasks) {
        BiddingHistoryTest.assertEachTaskOnce(solution.getPlans(), tasks);
        for (CustomVehicle vehicle : solution.getVehicles()) {
            assertTrue(solution.toString(), Solver.checkCapacity(vehicle, solution.getActions().get(vehicle)));
        }
    }
}
