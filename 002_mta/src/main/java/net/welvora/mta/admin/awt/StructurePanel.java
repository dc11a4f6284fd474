/*
 * Draws a panel with a sunken 3D frame set in from its edges, and optionally a caption laid into
 * the frame's top edge. getInsets works out the margin from the spacer, adding a quarter of the
 * caption font's line height when a caption is set. It also stores that margin in intInsets and
 * caches the font metrics in fm. paint calls getInsets first so both shared fields are current
 * before it draws. The setters fire property change events and repaint, and setBorderFont clears
 * fm so the next getInsets measures the new font.
 */
package net.welvora.mta.admin.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class StructurePanel extends Panel
{

	//	------------------------------------------------------------
	//	Version

	static final long serialVersionUID = 3720815111234515113L;

	//	------------------------------------------------------------
	// 	Variables

	private transient PropertyChangeSupport	propertyChange		= new PropertyChangeSupport ( this );
	/**
	 * Transient, so these are empty again after deserialization. getInsets rebuilds fm, and the
	 * add, remove and fire listener methods check propertyChange for null.
	 */
	private transient FontMetrics			fm					= null;
	/**
	 * Pixel offset of the frame from the panel edge, written by getInsets and read by paint; the
	 * insets given to the layout are twice this value.
	 */
	private transient int					intInsets			= 0;

	private int								intSpacer 			= 4;
	private String 							fieldBorderText 	= new String ();
	private Font 							fieldBorderFont 	= new Font ( "dialog", 0, 12 );
	private Color 							fieldBorderColor 	= Color.lightGray;
	private Color 							fieldBorderFontColor = Color.black;
	private boolean							blnFrameVisible		= true;

	//	------------------------------------------------------------
	//	Constructors

	public StructurePanel()
	{
		super();
		setBackground ( SystemColor.activeCaptionBorder );
	}

	public StructurePanel ( LayoutManager layout )
	{
		super ( layout );
		setBackground ( SystemColor.activeCaptionBorder );
	}

	//	------------------------------------------------------------
	//	Methods

	public synchronized void addPropertyChangeListener ( PropertyChangeListener l )
	{
		if ( propertyChange != null )
			propertyChange.addPropertyChangeListener ( l );
	}

	public void firePropertyChange ( String propertyName, Object oldValue, Object newValue )
	{
		 if ( propertyChange != null )
		 	propertyChange.firePropertyChange ( propertyName, oldValue, newValue );
	}

	public Color getBorderColor ()
	{
		return fieldBorderColor;
	}

	public Font getBorderFont ()
	{
		return fieldBorderFont;
	}

	public Color getBorderFontColor ()
	{
		return fieldBorderFontColor;
	}

	public String getBorderText ()
	{
		return fieldBorderText;
	}

	public Insets getInsets()
	{
		if ( fm == null )
		{
			// Falls back to the default toolkit when the component's own toolkit returns no
			// metrics.
			fm = getToolkit().getFontMetrics ( fieldBorderFont );
			if ( fm == null )
				fm = Toolkit.getDefaultToolkit ().getFontMetrics ( fieldBorderFont );
		}

		Insets i = null;

		if ( fieldBorderText.length () == 0 )
		{
			intInsets = intSpacer;
			i = new Insets ( 2 * intInsets, 2 * intInsets, 2 * intInsets, 2 * intInsets );
		}
		else
		{
			// With the default spacer of 4 and a font 16 pixels high, this gives 4 + 16/4 = 8, so
			// children are kept 16 pixels from each edge; without a caption the margin is 4 and
			// the insets are 8.
			intInsets = intSpacer + fm.getHeight () / 4;
			i = new Insets ( 2 * intInsets, 2 * intInsets, 2 * intInsets, 2 * intInsets );
		}

		return i;
	}

	public int getSpacer ()
	{
		return intSpacer;
	}

    public void paint ( Graphics g )
    {
    	if ( g == null )
    		return;

		try
		{
			// Called only to refresh intInsets and fm; the returned Insets is not used here.
			getInsets ();

			//	sonstige Werte berechnen
			Dimension d = getSize ();

			//	RAHMEN zeichnen
			if ( blnFrameVisible )
			{
				//	RAHMEN
				g.setColor ( fieldBorderColor );
				// The width and height subtract twice the offset plus one, so the right and bottom
				// edges stay the same distance inside the panel as the left and top ones.
				g.draw3DRect ( intInsets, intInsets, d.width - ( 2 * intInsets ) - 1, d.height - ( 2 * intInsets ) - 1, false );
			}
			else
			{
				g.setColor ( getBackground () );
			}

			//	RANDTEXT zeichnen
			if ( fieldBorderText.length () == 0 )
				return;

			//	Loch im Rahmen ausschneiden
			g.clearRect ( 15, intInsets, fm.stringWidth ( fieldBorderText ) + 10, 1 );

			//	Schrift
			g.setFont ( fieldBorderFont );
			g.setColor ( fieldBorderFontColor );
			// The caption starts 5 pixels into the gap cleared from x 15, and its baseline sits
			// half the ascent plus leading below the frame line, so the text straddles that line.
			g.drawString ( fieldBorderText, 20, intInsets + ( fm.getAscent () + fm.getLeading () ) / 2  );
		}
		catch ( Throwable e )
		{
			// Any Throwable raised while drawing falls back to the plain Panel painting.
			super.paint ( g );
		}
    }

	public synchronized void removePropertyChangeListener ( PropertyChangeListener l )
	{
		if ( propertyChange != null )
			propertyChange.removePropertyChangeListener ( l );
	}

	public void setBorderColor ( Color borderColor )
	{
		Color oldValue = fieldBorderColor;
		fieldBorderColor = borderColor;
		firePropertyChange ( "borderColor", oldValue, borderColor );
		repaint ();
	}

	public void setBorderFont ( Font borderFont )
	{
		Font oldValue = fieldBorderFont;
		fieldBorderFont = borderFont;
		// Clearing the cached metrics makes the next getInsets measure the new font instead of the
		// old one.
		fm = null;
		firePropertyChange ( "borderFont", oldValue, borderFont );
		repaint ();
	}

	public void setBorderFontColor ( Color borderFontColor )
	{
		Color oldValue = fieldBorderFontColor;
		fieldBorderFontColor = borderFontColor;
		firePropertyChange ( "borderFontColor", oldValue, borderFontColor );
		repaint ();
	}

	public void setBorderText ( String borderText )
	{
		String oldValue = fieldBorderText;
		fieldBorderText = borderText;
		firePropertyChange ( "borderText", oldValue, borderText );
		setSpacer ( getSpacer () );	//	neu ausloesen, damit der Platz fuer den Titel evtl. beruecksichtigt wird
		repaint ();
	}

	/**
	 * Only the direct children returned by getComponents are switched, then the panel itself.
	 */
	public void setEnabled ( boolean b )
	{
		Component [] cmp = getComponents ();

		for ( int i = 0; i < cmp.length; ++i )
			cmp[i].setEnabled ( b );

		super.setEnabled ( b );
	}

	/**
	 * Does not repaint, so the change shows at the next paint.
	 */
	public void setFrameVisible ( boolean b )
	{
		blnFrameVisible = b;
	}

	public void setSpacer ( int i )
	{
		intSpacer = i;

		// Invalidating and then laying out this panel and its parent at once moves the children to
		// the new insets without waiting for a later validate.
		invalidate ();
		doLayout ();

		if ( getParent () != null )
			getParent ().doLayout ();
	}

}
