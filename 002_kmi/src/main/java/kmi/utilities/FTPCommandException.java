/*
 * Checked IOException subtype offering a no-argument constructor and a message constructor.
 */
package kmi.utilities;

import java.io.IOException;

class FTPCommandException extends IOException {

	public FTPCommandException() {
		super();
	}

	public FTPCommandException(String s) {
		super(s);
	}
}
