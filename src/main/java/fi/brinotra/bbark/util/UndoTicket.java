package fi.brinotra.bbark.util;

/**
 * Returned by actions that can be undone.
 *
 */

public interface UndoTicket {
	
	/**
	 * Attempt undo the action that created this ticket
	 */
	public boolean undo();

}
