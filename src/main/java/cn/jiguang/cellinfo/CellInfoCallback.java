package cn.jiguang.cellinfo;

/**
 * Told when a cell collection has finished; the caller hands it in.
 */
public interface CellInfoCallback {

	/**
	 * Called once per collection, even when no cells were found.
	 */
	void onFinished();
}
