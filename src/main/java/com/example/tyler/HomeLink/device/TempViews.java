/*
 * Holds the temperature screen's widgets so the fragment looks each one up once in onCreateView.
 */
package com.example.tyler.HomeLink.device;

import android.widget.ImageButton;
import android.widget.TextView;

import com.example.tyler.HomeLink.Layout_Tools.DualSeekArc;

final class TempViews {
	public  TextView	tempText;
	public  TextView    lowerBondText;
	public  TextView    upperBondText;
	public  DualSeekArc	seekArc;
	public  ImageButton editButton;
}
