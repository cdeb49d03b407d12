package kmi.BarCodePrint;

public class BarCodePrintApp {
	/**
	 * BarCodePrintFrame() here is an ordinary method, so calling it builds the window.
	 */
	public BarCodePrintApp () {
		// construct the frame
		(new BarCodePrintFrame()).BarCodePrintFrame();
	}

	//Main method
	public static void main(String[] args) {	
		new BarCodePrintApp();
	}
}
