/*
 * Restyles the child views of a date picker inside a FrameLayout, which must already be built. The
 * LinearLayouts that are direct children of that FrameLayout are stretched, along with their own
 * LinearLayout children. The NumberPickers reached through LinearLayouts then get equal weights
 * and margins that depend on their position. Last, each picker's child views get new drawables and
 * text styling. The static pluginPage field is shared state: resizePikcer sets it and
 * resizeNumberPickerEditText reads it, so the helpers only work when they run through
 * resizePikcer.
 */
package com.priravan.usercenter.single.sdk.util;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.priravan.plugin.framework.PluginPage;
import com.priravan.usercenter.plugin.R;

import java.util.ArrayList;
import java.util.List;

public class DatePickerUtil {

	/**
	 * Holds the page most recently passed to resizePikcer; drawables for the picker buttons are
	 * loaded through it.
	 */
	static PluginPage pluginPage;

	/**
	 * Stretches the layouts before giving the pickers weights. For three pickers, the pickerIndex
	 * values are 0, 1 and 2, and every picker restarts childIndex at 0.
	 */
	public static void resizePikcer(FrameLayout tp, PluginPage pluginPage) {

		// This must be set before the loop below, because resizeNumberPickerEditText calls
		// pluginPage.getDrawable.
		DatePickerUtil.pluginPage = pluginPage;

		// Only LinearLayouts that are direct children of tp are collected here; the loop below
		// goes just one level deeper.
		List<LinearLayout> npListLinear = findNumberPickerLinearLayout(tp);

		// If a LinearLayout branch holds pickers, this returns the first such group found, as
		// detailed at findNumberPicker.
		List<NumberPicker> npList = findNumberPicker(tp);
		int childIndex=0;
		int pickerIndex = 0 ;
 
		    for(LinearLayout item : npListLinear){
		         resizeNumberPickerLinearLayout(item);
		        // Only the LinearLayout children of each top-level layout are stretched; layouts
		        // nested deeper keep their own sizes.
		        for(LinearLayout pl : findLinearLayout(item)){
		        	resizeNumberPickerLinearLayout(pl);
		        }
		          
		    }
		
		  for(NumberPicker np : npList){
		        // childIndex is the child position within one picker. Positions 0 and 2 must be
		        // ImageButtons and position 1 an EditText, or the casts throw ClassCastException.
		        // childIndex is reset to 0 for every picker.
		        for(View ep : findNumberPickerEditText(np)){
		               resizeNumberPickerEditText(ep, childIndex);
		               childIndex++;
		        }    
		        childIndex=0;
		        // pickerIndex is the picker position, and only positions 0 to 2 receive margins.
		        resizeNumberPicker(np,pickerIndex);
		        pickerIndex++;
		  }
	}

	
	/**
	 * Returns only the direct LinearLayout children, in child order, and an empty list for null
	 * input.
	 */
	private static List<LinearLayout> findLinearLayout(LinearLayout viewGroup){  
	    List<LinearLayout> npList = new ArrayList<LinearLayout>();  
	    if(viewGroup!=null){  
	        for(int i=0;i<viewGroup.getChildCount(); i++){
	            final View child = viewGroup.getChildAt(i);  
	            if(child instanceof LinearLayout){  
	            	 npList.add((LinearLayout) child);  
	            } 
	        }  
	    }  
	    return npList;  
	}
	
	
	/**
	 * Collects every non-null child of the picker in child order, the picker's buttons and its
	 * edit field among them. A nested NumberPicker whose own list is non-empty replaces the whole
	 * result, so its children are returned instead.
	 */
	private static List<View> findNumberPickerEditText(NumberPicker viewGroup){  
	    List<View> npList = new ArrayList<View>();  
	    List<View> list;
	    if(viewGroup!=null){  
	        for(int i=0;i<viewGroup.getChildCount(); i++){  
	            final View child = viewGroup.getChildAt(i);  
	            if(child instanceof NumberPicker){  
	                list = findNumberPickerEditText((NumberPicker) child);  
	                if(list.size()>0){  
	                    return list;  
	                }  
	            } else if(child instanceof View){    
	                // Every non-null View satisfies this test, so no child other than a
	                // NumberPicker is skipped.
	                npList.add(child);  
	            } 
	        }  
	    }  
	    return npList;  
	}

	/**
	 * Works the same way as findLinearLayout, but it accepts any ViewGroup, so it can start from
	 * the root FrameLayout.
	 */
	private static List<LinearLayout> findNumberPickerLinearLayout(ViewGroup viewGroup) {  
	    List<LinearLayout> npList = new ArrayList<LinearLayout>();  
	    if(viewGroup!=null){  
	        for(int i=0;i<viewGroup.getChildCount(); i++){  
	            final View child = viewGroup.getChildAt(i);  
	            if(child instanceof LinearLayout){  
	                npList.add((LinearLayout) child);  
	            } 
	        }  
	    }  
	    return npList;  
	}
	
	/**
	 * Direct NumberPicker children are gathered at each level. The first LinearLayout whose
	 * subtree yields any picker returns that list at once, dropping pickers already gathered and
	 * any later siblings. For example, FrameLayout to LinearLayout to LinearLayout holding three
	 * pickers yields those three.
	 */
	private static List<NumberPicker> findNumberPicker(ViewGroup viewGroup){  
	    List<NumberPicker> npList = new ArrayList<NumberPicker>();  
	    List<NumberPicker> list;
	    if(viewGroup!=null){  
	        for(int i=0;i<viewGroup.getChildCount(); i++){  
	            final View child = viewGroup.getChildAt(i);  
	            if(child instanceof NumberPicker){  
	                npList.add((NumberPicker) child);
	            } 
	            else if(child instanceof LinearLayout){    
	            	list = findNumberPicker((ViewGroup) child); 
	            	
	            	if(list.size()>0){  
	                    return list;  
	                } 
	            } 
	        }  
	    }  
	    return npList;  
	}
	
	
	/**
	 * The view must already have layout params, since they are read and changed here rather than
	 * created.
	 */
	private static void resizeNumberPickerLinearLayout(View numberPicker){
	      LayoutParams params = numberPicker.getLayoutParams();
	      params.width = LayoutParams.MATCH_PARENT;
          params.height = LayoutParams.MATCH_PARENT;
	      numberPicker.setLayoutParams(params);
	}

	private static void resizeNumberPicker(NumberPicker np,int pickerIndex){
	      // Width MATCH_PARENT with weight 1 splits the row evenly between pickers. The margins
	      // below are in pixels.
	      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	      params.weight =1;
	      
	      // Picker 0 gets a right margin of 12, picker 1 gets 6 on each side, and picker 2 gets a
	      // left margin of 12, so each gap is 18 px. Pickers at index 3 or above get no margin.
	      if(pickerIndex==0){
	      	params.setMargins( 0, 0,12,0);
	      }
	      if(pickerIndex==1){
	      	params.setMargins( 6, 0,6,0);
	      }
	      if(pickerIndex==2){
	      	params.setMargins( 12, 0,0,0);
	      }

	      np.setLayoutParams(params);
	}


	/**
	 * Every child in positions 0 to 2 gets a fresh weighted MATCH_PARENT layout; children at any
	 * other position are left untouched.
	 */
	private static void resizeNumberPickerEditText(View editText,int childIndex){
	      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	      params.weight =1;

	      if(childIndex==0){
	      	ImageButton b = (ImageButton)editText;
	    	 
	    	  
	    	 // Position 0 is given the add icon and its background.
	    	 b.setImageDrawable(pluginPage.getDrawable(R.drawable.add));
	      
	    	 b.setBackgroundDrawable(pluginPage.getDrawable(R.drawable.addbtn_bg));
	    	  
	    	
	    	b.setLayoutParams(params);
	      }


	      if(childIndex==1){
	    	 EditText b = (EditText)editText;
	    	 // Removes that character from the text currently shown, then sets the field to black
	    	 // text at 18 dip.
	    	 b.setText(b.getText().toString().replace("月", ""));
	    	
	    	 b.setTextColor(Color.BLACK);
	    	 b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
	    	 b.setBackgroundDrawable(pluginPage.getDrawable(R.drawable.edbtn_bg));
	    	 b.setLayoutParams(params);
	      }
	      
	      if(childIndex==2){
		      	ImageButton b = (ImageButton)editText;
		    	
		    	  // Position 2 is given the subtract background and icon.
		    	  b.setBackgroundDrawable(pluginPage.getDrawable(R.drawable.subtractbtn_bg));
		    	 
		    	 b.setImageDrawable(pluginPage.getDrawable(R.drawable.subtract));
		    	  
		    	
		    	b.setLayoutParams(params);
		      }

	}
}
