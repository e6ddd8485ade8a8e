/*
 * Backs the inventory list with one flat list of Selection rows, built once in the constructor
 * from the Player. Commands come first, then the spells Spell.getList returns, then counted
 * treasure tags, then individual treasures such as "+1" equipment. getView fills a recycled row
 * for each Selection and tags the row with it. isEnabled applies the same energy test that getView
 * uses to grey out spell names.
 */
package jp.ne.tordavel.traque.com;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ne.tordavel.traque.hack.R;

public class InventoryAdapter extends BaseAdapter {

    private List<Selection> mSelections = new ArrayList<Selection>();
    private List<Treasure.Tag> mTagList;
    private List<Spell> mSpellList;
    private List<Treasure> mUntaggedList;
    private Player mPlayer;
    LayoutInflater mInflater;
    Context mContext;

    /**
     * コンストラクタ
     * 画面にさまざまなリストを配置する
     * <br>コマンド（デバッグ時のみのものを含む）<br>
     * <br>スペル（使える魔法）<br>
     * <br>アイテムタグ（持ち物）<br>
     * <br>アイテムインスタンス（付与済み装備）<br>
     */
    public InventoryAdapter(Context context, Player player) {

        mContext = context;
        mInflater = LayoutInflater.from(context);
        mPlayer = player;

        // アイテムタグリスト（持ち物）
        mTagList = Treasure.getTag(context, mPlayer.treasures);

        // 使える魔法
        mSpellList = Spell.getList(context, mPlayer);

        // 「+1」などの付与済み装備
        mUntaggedList = player.getUntaggedTreasures(context);

        // リスト先頭にコマンドを配置（デバッグ時のみ追加されるものあり）
        if (Utils.debuggable(context)) {
            // The status dump row appears only in debuggable builds, shifting every later position
            // down by one.
            mSelections.add(Selection.Command.createSelection(context, Selection.Command.DUMP_STATUS));
        }
        mSelections.add(Selection.Command.createSelection(context, Selection.Command.REST));
        mSelections.add(Selection.Command.createSelection(context, Selection.Command.EAT));

        for (Spell spell : mSpellList) {
            Selection sel = new Selection();
            sel.category = Selection.Category.SPELL;
            sel.type = spell.type;
            sel.name = spell.name;
            sel.cost = spell.cost;
            sel.imageIndex = Spell.IMAGE_IXS[sel.type];
            mSelections.add(sel);
        }

        for (Treasure.Tag tag : mTagList) {
            Selection sel = new Selection();
            sel.category = Selection.Category.TREASURE;
            sel.type = tag.type.ordinal();
            sel.name = tag.name;
            // Tags carry a count shown as "x" plus the number; instances below leave count unset
            // and show no quantity.
            sel.count = tag.count;
            sel.imageIndex = tag.getImageIndex();
            mSelections.add(sel);
        }

        for (Treasure tre : mUntaggedList) {
            Selection sel = new Selection();
            sel.category = Selection.Category.TREASURE_INSTANCE;
            sel.treasure = tre;
            // 持ち物の種類からイメージを取得
            sel.imageIndex = Treasure.IMAGE_IXS[tre.type.ordinal()];
            sel.name = tre.getName(context);
            mSelections.add(sel);
        }
    }

    @Override
    public int getCount() {
        return mSelections.size();
    }

    @Override
    public Object getItem(int position) {
        return mSelections.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the id says nothing about the row; the position or the
        // Selection in the row's tag identifies it.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each branch below sets quantity and gauge visibility again;
        // otherwise a reused row could keep a previous row's values.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.inventory_row, null);
        }

        Selection selection = mSelections.get(position);

        // widgetを取得
        TextView name = convertView.findViewById(R.id.name);
        TextView quantity = convertView.findViewById(R.id.quantity);
        ImageView image = convertView.findViewById(R.id.image);
        View gaugeFrame = convertView.findViewById(R.id.gauge_frame);
        GaugeView gauge = convertView.findViewById(R.id.gauge);

        // componentに値設定
        name.setTextColor(Color.WHITE); // reset
        name.setText(selection.name);

        switch (selection.category) {
        case SPELL:
            quantity.setText("");
            // With a gauge maximum of 100, the bar shows cost as a share of the row width; cost 25
            // fills a quarter.
            gauge.setValues(100, 100, selection.cost);
            gaugeFrame.setVisibility(View.VISIBLE);

            // Same rule as isEnabled: a spell costing exactly the player's energy, say 30 with
            // energy 30, is greyed.
            if (selection.cost >= mPlayer.energy) {
                name.setTextColor(Color.DKGRAY);
            }

            break;
        case TREASURE:
            quantity.setText("x" + selection.count);
            gaugeFrame.setVisibility(View.GONE);
            break;
        case COMMAND:
            quantity.setText("");
            gaugeFrame.setVisibility(View.GONE);
            break;
        case TREASURE_INSTANCE:
            quantity.setText("");
            gaugeFrame.setVisibility(View.GONE);
            break;
        }

        image.setImageBitmap(ImageManager.getInstance().getImage(selection.imageIndex));

        // Stores the Selection on the row view so click handling can read it back from the view.
        convertView.setTag(selection);

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        Selection selection = mSelections.get(position);
        if (selection.category == Selection.Category.SPELL) {
            // Spells are clickable only when cost is strictly below energy; every other row defers
            // to the base adapter.
            return selection.cost < mPlayer.energy;
        } else {
            return super.isEnabled(position);
        }
    }
}
