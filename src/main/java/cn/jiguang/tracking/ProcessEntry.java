package cn.jiguang.tracking;

/**
 * One page visit: the page's name and how long it stayed open, in seconds.
 */
final class ProcessEntry {
	final String name;
	/**
	 * In whole seconds. It is fixed when the entry is created.
	 */
	final long duration;

	ProcessEntry(String name, long duration) {
		this.name = name;
		this.duration = duration;
	}
}
