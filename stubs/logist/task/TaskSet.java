// Stand-in for the simulation platform that loads the agent: the tasks handed to an agent to plan.
package logist.task;

import java.util.Collection;
import java.util.LinkedHashSet;

public class TaskSet extends LinkedHashSet<Task> {
    public TaskSet(Collection<Task> tasks) {
        super(tasks);
    }
}
