/*
 * Marks the current reporting id's session as complete in the shared event log and saves the log,
 * so that logEvent stops queuing events for that id.
 */
package com.ixtenix.funnetworks;

public final class SessionCompleter implements Runnable {
	final ReportingAPI api;
	
	public SessionCompleter(ReportingAPI api_) {
		api = api_;
	}
	
	@Override
	public void run() {
		if (api.gridResponse.reportingId != null) {
			api.eventLog.completedSessions.add(api.gridResponse.reportingId);
			api.eventLog.storeEventLog();
		}
	}
}
