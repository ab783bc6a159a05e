/*
 * Registers a JVM shutdown hook that stops either the GUI side or a simulation processor on exit.
 * Each constructor sets only one of the two fields, so the hook handles only the object it was
 * built with.
 */
package swap;

import gui.MainFrameInterface;

/** Helper Class for shutdown hook */
public class ShutdownHook {
	private SimulationFileProcessor processor = null;
	private MainFrameInterface mfi = null;

	public ShutdownHook(MainFrameInterface mfi) {
		this.mfi = mfi;
	}

	public ShutdownHook(SimulationFileProcessor processor) {
		this.processor = processor;
	}

	public void attachShutDownHook() {
		// The hook thread runs only when the JVM shuts down, not when this method is called.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				System.out.println("shutdown hook started...");
				if (mfi != null) {
					// Closes the SWAP panel first, then stops all processes.
					mfi.getContentPanelSWAP().close();
					mfi.stoppAllProcesses(false);
				}
				if (processor != null)
					processor.stop();
				System.out.println("shutdown hook done");
				System.gc();
				mfi = null;
				processor = null;
			}
		});
	}
}
