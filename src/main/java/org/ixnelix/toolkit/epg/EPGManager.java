package org.ixnelix.toolkit.epg;

import com.galnovan.idtv.epg.ProgramServiceImp;
import com.galnovan.idtv.epg.ToolkitEPG;
import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.ServiceImp;

/**
 * The toolkit EPG of one tuner: starts and stops the collection of EIT schedules and hands out
 * the services of that tuner's database.
 */
public class EPGManager {
	int index;

	public EPGManager(int tunerIndex) {
		this.index = tunerIndex;
	}

	public ToolkitEPG getToolkitEPG() {
		return ToolkitEPG.getToolkitEPG()[index];
	}

	/**
	 * Does nothing while the database lists no transport streams.
	 */
	public void start() {
		getToolkitEPG().start();
	}

	public void stop() {
		getToolkitEPG().stop();
	}

	/**
	 * One ProgramService per service of the database, or null when it has none.
	 */
	public ProgramService[] listProgramServices() {
		ServiceImp[] srvs = IdtvDatabase.get(index).listServices();
		if (srvs == null)
			return null;
		ProgramService[] ps = new ProgramService[srvs.length];
		for (int i = 0; i < srvs.length; i++)
			ps[i] = new ProgramServiceImp(this, srvs[i]);
		return ps;
	}
}
