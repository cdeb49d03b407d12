/*
 * Constant names for status directories and matching ".mt" file names; InProcess, Shipped, OnHold
 * and Scrapped each have an ".mt" counterpart, while Deleted, TCSheets and Tests have none.
 */
package kmi.rtracker;

public interface RTrackerDefs
{
	public static final String INPROCESS_DIR = "InProcess";
	public static final String SHIPPED_DIR   = "Shipped";
	public static final String ONHOLD_DIR    = "OnHold";
	public static final String SCRAPPED_DIR  = "Scrapped";
	public static final String DELETED_DIR  = "Deleted";
	public static final String TCSHEET_DIR   = "TCSheets";
	public static final String TESTS_DIR     = "Tests";

	public static final String INPROCESS_MT  = "inprocess.mt";
	public static final String SHIPPED_MT    = "shipped.mt";
	public static final String ONHOLD_MT     = "onhold.mt";
	public static final String SCRAPPED_MT   = "scrapped.mt";

}
