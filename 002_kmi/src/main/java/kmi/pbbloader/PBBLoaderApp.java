package kmi.pbbloader;

/**
* PBBLoader application: opens the main PBBLoader window.
*/
public class PBBLoaderApp {
public PBBLoaderApp() 
	{
		new PBBLoaderFrame().PBBLoaderFrame();

	}

/**
	 * Program entry-point.
	 **/
	public static void main(String[] args) {
		// The constructor does all the work: it creates the frame and opens the window.
		new PBBLoaderApp();
	}
}
