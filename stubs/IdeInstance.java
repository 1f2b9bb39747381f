/*
 * Stand-in for a running instance of the IDE, which is a host program and is not part of this
 * project. It opens an RMI registry on PORT, binds itself there as "ProjectImporter" and as
 * "InstanceDescription" (answering WORKSPACE), prints one line for every call that it receives,
 * and runs until stopped.
 *
 * Start: java -cp target/classes stubs/IdeInstance.java PORT WORKSPACE
 */
import com.st.stm32cube.ide.mcu.ide.ui.project.rmi.IMCURmiIntanceDescription;
import com.st.stm32cube.ide.mcu.ide.ui.project.rmi.IMCURmiProjectImporter;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class IdeInstance extends UnicastRemoteObject implements IMCURmiProjectImporter, IMCURmiIntanceDescription {

	private static final long serialVersionUID = 1L;

	/**
	 * Workspace folder that this instance answers
	 */
	private final String workspace;

	/**
	 * Exports the instance.
	 *
	 * @param workspace : workspace folder that this instance answers
	 */
	private IdeInstance(String workspace) throws RemoteException {
		this.workspace = workspace;
	}

	/**
	 * Opens the registry on the port args[0] and binds an instance answering the workspace args[1].
	 *
	 * @param args : PORT WORKSPACE
	 */
	public static void main(String[] args) throws Exception {
		Registry registry = LocateRegistry.createRegistry(Integer.parseInt(args[0]));
		IdeInstance instance = new IdeInstance(args[1]);
		registry.bind("ProjectImporter", instance); //$NON-NLS-1$
		registry.bind("InstanceDescription", instance); //$NON-NLS-1$
		System.out.println("Instance of workspace " + args[1] + " listening on port " + args[0]);
	}

	@Override
	public void importProject(String path) {
		System.out.println("importProject " + path);
	}

	@Override
	public void report(int severity, String message, Throwable exception) {
		System.out.println("report " + severity + " " + message);
	}

	@Override
	public String getWorkspace() {
		System.out.println("getWorkspace");
		return workspace;
	}
}
