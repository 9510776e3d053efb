/*
 * A text view that can show its text as HTML. When inflated from XML it reads a TextViewEx html
 * flag (default true) and a text attribute; if the flag is on, it parses that text with
 * Html.fromHtml, using the legacy-mode overload on Android N and later. setHtml changes the flag
 * and re-applies the currently displayed text through setHtmlText.
 */
package com.belvifen.smaglobal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;

import com.belvifen.smaglobal.R;

public class TextViewEx extends AppCompatTextView {

	private boolean isHtml = true;

	public TextViewEx(Context context) {
		super(context);

		init(context, null, 0);
	}

	public TextViewEx(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs, 0);
	}

	public TextViewEx(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init(context, attrs, defStyleAttr);
	}

	private void init( Context context, AttributeSet attrs, int defStyleAttr ) {
		// The code-only constructor passes null attributes, so nothing is read; isHtml stays true
		// and no text is set here.
		if( attrs == null)	return;
		// 뷰와 관련된 속성을 가져온다.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TextViewEx, defStyleAttr, 0);
		try {
			isHtml = array.getBoolean( R.styleable.TextViewEx_html, true );
			if( isHtml ) {
				setHtmlText(array.getString(R.styleable.TextViewEx_text));
			}
		} catch( Exception e ) {
			e.printStackTrace();
		} finally {
			array.recycle();
		}
	}

	public void setHtml( boolean is ) {
		isHtml = is;
		// This re-parses the plain string now on screen, so markup from an earlier HTML render is
		// no longer there to parse.
		setHtmlText(getText().toString());
	}

	public void setHtmlText( String text ) {
		if( text == null)
			return;

		if( isHtml ) {
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				setText( Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
			else
				setText( Html.fromHtml(text));
		} else {
			setText(text);
		}
	}
}
