/*
 * Pairs spots with active client sessions for a visits report; both fields start null, and the
 * setters store the given references unchanged.
 */
package com.valdania.to.servicemanager.v01;

import com.valdania.to.client.v01.ClientSessionTO;
import com.valdania.to.operator.v01.SpotTO;

import java.util.Collection;

public class VisitsReportTO {
	private Collection<SpotTO> spots;
	private Collection<ClientSessionTO> activeSessions;
	
	public Collection<SpotTO> getSpots() {
		return spots;
	}
	public void setSpots(Collection<SpotTO> spots) {
		this.spots = spots;
	}
	public Collection<ClientSessionTO> getActiveSessions() {
		return activeSessions;
	}
	public void setActiveSessions(Collection<ClientSessionTO> activeSessions) {
		this.activeSessions = activeSessions;
	}
	
}
