/*
 * Routes LogContext output into an AWT TextArea: each buffer handed to outputBuffer is appended
 * with a trailing newline. Nothing is written when the text area given to the constructor was
 * null.
 */
package net.welvora.mta.admin.awt;

import de.norvania.util.LogContext;

import java.awt.TextArea;

public class TextAreaLogContext extends LogContext
{

	//	------------------------------------------------------------
	//	Variables

	private TextArea txtOut = null;

	//	------------------------------------------------------------
	//	Constructors

	public TextAreaLogContext ( TextArea txtOut )
	{
		this.txtOut = txtOut;
	}

	//	------------------------------------------------------------
	//	Methods

	public void dispose ()
	{
		super.dispose ();
	}

	protected void outputBuffer ( StringBuffer strb )
	{
		if ( txtOut == null )
			return;

		txtOut.append ( strb.toString () );
		txtOut.append ( "\n" );
	}

}
