/*
 * A base for fragments that share a header bar with back, title and function text views.
 * Subclasses call initHeaderView on their inflated view; the set*Text helpers then update those
 * views, and back pops the fragment back stack and finishes the host activity.
 */
package com.minolio.icam.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.minolio.icam.R;

/**
 *  基本碎片
 *
 */
public class BaseFragment extends Fragment{

	
	private  TextView backItem;
	private  TextView titleItem;
	private  TextView functionItem;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * This must run before any set*Text call, or those calls dereference null fields. The view
     * must contain back_item, title_item and fun_item.
     */
    protected void initHeaderView(View view)
    {
    	backItem = (TextView) view.findViewById(R.id.back_item);
    	titleItem = (TextView) view.findViewById(R.id.title_item);
    	functionItem = (TextView) view.findViewById(R.id.fun_item);
    	
    	backItem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
    }
    
    protected void back()
    {
    	getActivity().getFragmentManager().popBackStack();
		// The activity is finished even when the back stack was empty.
		getActivity().finish();
    }
    
    protected void setBackText(String text)
    {
    	backItem.setText(text);
    }
    
    protected void setTitleText(String text)
    {
    	titleItem.setText(text);
    }
    
    protected void setFunctionText(String text)
    {
    	functionItem.setText(text);
    }
    
    
}
