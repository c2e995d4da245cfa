// Stand-in for the simulation platform that loads the agent: cities joined by roads, with the
// shortest road routes between them.
package logist.topology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Topology {
    private final List<City> cities = new ArrayList<>();
    private final double[][] distance;
    private final int[][] nextHop;

    /** Each road is {from, to, length}, from and to being indexes into names; roads go both ways. */
    public Topology(String[] names, int[][] roads) {
        int n = names.length;
        distance = new double[n][n];
        nextHop = new int[n][n];
        for (int i = 0; i < n; i++) {
            cities.add(new City(i, names[i]));
            Arrays.fill(distance[i], Double.POSITIVE_INFINITY);
            Arrays.fill(nextHop[i], -1);
            distance[i][i] = 0;
            nextHop[i][i] = i;
        }
        for (int[] road : roads) {
            for (int end = 0; end < 2; end++) {
                int from = road[end], to = road[1 - end];
                distance[from][to] = Math.min(distance[from][to], road[2]);
                nextHop[from][to] = to;
            }
        }
        // Floyd-Warshall, keeping the first city after the start of each shortest route.
        for (int k = 0; k < n; k++) {
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    if (distance[i][k] + distance[k][j] < distance[i][j]) {
                        distance[i][j] = distance[i][k] + distance[k][j];
                        nextHop[i][j] = nextHop[i][k];
                    }
                }
            }
        }
    }

    public List<City> cities() {
        return cities;
    }

    public class City {
        public final int id;
        public final String name;

        private City(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public double distanceTo(City other) {
            return distance[id][other.id];
        }

        /** The cities along the shortest route after this one, ending with the destination. */
        public List<City> pathTo(City destination) {
            List<City> path = new ArrayList<>();
            for (int at = id; at != destination.id; ) {
                at = nextHop[at][destination.id];
                path.add(cities.get(at));
            }
            return path;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
