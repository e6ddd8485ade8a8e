/*
 * Builds a popup from the multi_command layout that offers inventory and stair commands. The
 * caller's listener handles the inventory button and both stair buttons, which it can tell apart
 * through the three getters; the dialog itself handles only its close button. The stair flags show
 * at most one stair frame: stair with upStair shows the up frame, stair alone shows the down
 * frame, and no stair hides both.
 */
package jp.ne.tordavel.traque.com;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.ne.tordavel.traque.hack.R;

public class MultiCommandDialog extends PopupDialog implements View.OnClickListener{

	private Button mInventory;
	private Button mUpStair;
	private Button mDownStair;
	private Button mClose;
	private LinearLayout mUpStairFrame;
	private LinearLayout mDownStairFrame;
	
	public MultiCommandDialog(Context context,View.OnClickListener listener,DialogInterface.OnDismissListener dismissListener,boolean stair,boolean upStair){
		super(context);
		setContentView(R.layout.multi_command);
		setTitle(context.getString(R.string.choose_command));
		
		
		mInventory = findViewById(R.id.inventory);
		mUpStair = findViewById(R.id.up_stair);
		mDownStair = findViewById(R.id.down_stair);
		mUpStairFrame = findViewById(R.id.up_stair_frame);
		mDownStairFrame = findViewById(R.id.down_stair_frame);

		mInventory.setOnClickListener(listener);
		mUpStair.setOnClickListener(listener);
		mDownStair.setOnClickListener(listener);
		
		mClose = findViewById(R.id.close);
		mClose.setOnClickListener(this);
		
		if ( stair ){
			if ( upStair ){
				mUpStairFrame.setVisibility(LinearLayout.VISIBLE);
				mDownStairFrame.setVisibility(LinearLayout.GONE);
			}else{
				mUpStairFrame.setVisibility(LinearLayout.GONE);
				mDownStairFrame.setVisibility(LinearLayout.VISIBLE);
			}
		}else{
			mUpStairFrame.setVisibility(LinearLayout.GONE);
			mDownStairFrame.setVisibility(LinearLayout.GONE);
		}
		
		setOnDismissListener(dismissListener);
	}
	
	public Button getUpStairButton(){
		return mUpStair;
	}
	
	public Button getDownStairButton(){
		return mDownStair;
	}
	
	public Button getInventoryButton(){
		return mInventory;
	}

	@Override
	public void onClick(View v) {
		// Only the close button is wired to this listener, so any other view is ignored here.
		if ( v == mClose ){
			dismiss();
		}
	}
}
