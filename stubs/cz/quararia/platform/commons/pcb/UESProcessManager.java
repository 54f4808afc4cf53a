/*
 * Stand-in for the platform's process manager, a module that can't be had here.
 */
package cz.quararia.platform.commons.pcb;

import cz.quararia.platform.container.annotations.UESComponent;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps per thread the attributes of the current process and of the processes it was forked from,
 * the current one first.
 */
@UESComponent
public class UESProcessManager {

	private final ThreadLocal<Deque<Map<String, Object>>> processes = ThreadLocal.withInitial(
			() -> new ArrayDeque<Map<String, Object>>(Collections.singleton(new HashMap<String, Object>())));

	/**
	 * Starts a child of the current process, with its parent's attributes.
	 */
	public void forkProcess() {
		processes.get().push(new HashMap<String, Object>(processes.get().peek()));
	}

	/**
	 * Returns to the parent of the current process.
	 */
	public void exitProcess() {
		if(processes.get().size() > 1) {
			processes.get().pop();
		}
	}

	public Object getAttribute(String name) {
		return processes.get().peek().get(name);
	}

	public void setAttribute(String name, Object value) {
		processes.get().peek().put(name, value);
	}
}
