/*
 * Shared string constants: folder names for InProcess, Shipped, OnHold, Scrapped, Deleted,
 * TCSheets and Tests, and .mt file names for the first four.
 */
package kmi.etracker;

public interface ETrackerDefs
 {
 String INPROCESS_DIR	= "InProcess";
 String SHIPPED_DIR		= "Shipped";
 String ONHOLD_DIR		= "OnHold";
 String SCRAPPED_DIR	= "Scrapped";
 String DELETED_DIR		= "Deleted";
 String TCSHEET_DIR		= "TCSheets";
 String TESTS_DIR		= "Tests";

 String INPROCESS_MT	= "inprocess.mt";
 String SHIPPED_MT		= "shipped.mt";
 String ONHOLD_MT		= "onhold.mt";
 String SCRAPPED_MT		= "scrapped.mt";
 }
