/*
 * Gives each tuner index a single object that exposes NVOD reference services and starts or stops
 * the matching NvodEPG collector. Reference services are wrapped from the database's raw lists and
 * cached until the database returns a different list.
 */
package com.galnovan.idtv.nvod;

import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.RawSrv;
import com.galnovan.idtv.tuner.TunerManager;

import java.util.ArrayList;

public class IdtvNvod
{
	static IdtvNvod[] nvod;
	int index;
	IdtvDatabase idtv;
	NvodEPG nepg;

	ArrayList<RawSrv> nref;
	NvodRefService[] refsrv;

	/**
	 * Returns null when the index has no database; the instance array is sized by the tuner count.
	 */
	public static IdtvNvod get(int index)
	{
		if (IdtvDatabase.get(index) == null)
			return null;

		if (nvod == null)
		{
			nvod = new IdtvNvod[TunerManager.getInstance().getTuners().length];
		}

		if (nvod[index] == null)
			nvod[index] = new IdtvNvod(index);

		return nvod[index];
	}

	private IdtvNvod(int index)
	{
		this.index = index;
		idtv = IdtvDatabase.get(this.index);
		nepg = NvodEPG.get(this.index);
	}

	public NvodRefService[] getRefServices()
	{
		ArrayList<RawSrv> nr = idtv.getNvodRefsRaw();
		// The cache is reused only when the database returns the very same list object; a
		// different list object rebuilds every wrapper.
		if (nr == nref)
			return refsrv;

		nref = nr;
		refsrv = new NvodRefService[nr.size()];
		for (int i = 0; i < refsrv.length; i++)
		{
			RawSrv rs = nr.get(i);
			refsrv[i] = new NvodRefService(idtv.getTransportStream(rs.ts.onid,
					rs.ts.ts_id), rs, idtv);
		}

		return refsrv;
	}

	public NvodRefService getRefServiceById(int serviceid)
	{
		NvodRefService[] refs = getRefServices();
		for (int i = 0; i < refs.length; i++)
			if (refs[i].getServiceID() == serviceid)
				return refs[i];

		return null;
	}

	/**
	 * Returns the reference service id of the first time-shifted service with this id that has a
	 * reference, or -1 if there is none.
	 */
	public int getRefServiceIdByTShiftedId(int serviceid)
	{
		ArrayList<RawSrv> tsrv = idtv.getNvodTShiftedRaw();
		for (int i = 0; i < tsrv.size(); i++)
		{
			RawSrv rs = tsrv.get(i);
			if (rs.service_id != serviceid || rs.ref == null)
				continue;
			return rs.ref.service_id;
		}
		return -1;
	}

	public void start()
	{
		nepg.start();
	}

	public void stop()
	{
		nepg.stop();
	}
}
