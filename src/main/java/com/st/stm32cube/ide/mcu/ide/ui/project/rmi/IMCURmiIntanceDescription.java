package com.st.stm32cube.ide.mcu.ide.ui.project.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Description of a running IDE instance, bound as "InstanceDescription" beside its
 * {@link IMCURmiProjectImporter}.
 */
public interface IMCURmiIntanceDescription extends Remote {

	/**
	 * @return the workspace folder that the instance has open
	 */
	String getWorkspace() throws RemoteException;
}
