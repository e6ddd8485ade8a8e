/*
 * Shows the player's inventory in a list backed by an InventoryAdapter and passes item clicks
 * straight to the caller's listener. The dialog itself handles only the close button.
 */
package jp.ne.tordavel.traque.com;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import jp.ne.tordavel.traque.hack.R;

public class InventoryDialog extends PopupDialog implements
        View.OnClickListener {

    boolean mQuickSet = false;
    int mQuickIndex = 0;

    Player mPlayer;

    ListView mList;

    Button mClose;

    /** コンストラクタ */
    public InventoryDialog(Context context, Player player,
            AdapterView.OnItemClickListener listener) {
        super(context);

        // レイアウトをセット
        setContentView(R.layout.inventory);

        setTitle(context.getString(R.string.inventory));

        mPlayer = player;
        mList = findViewById(R.id.item_list);
        // Built only in the constructor, so the rows reflect the player as they were when the
        // dialog opened.
        mList.setAdapter(new InventoryAdapter(context, player));
        mList.setOnItemClickListener(listener);

        mClose = findViewById(R.id.close);

        mClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mClose) {
            dismiss();
        }
    }

}
