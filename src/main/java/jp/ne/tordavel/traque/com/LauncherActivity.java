/*
 * Routes app start: if the first save file exists in the app's private files directory, the game
 * activity opens; otherwise the title screen opens. The launcher then finishes, so it leaves no
 * screen of its own behind.
 */
package jp.ne.tordavel.traque.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

public class LauncherActivity extends Activity {
    /**
     * ランチャーアクティビティ
     * セーブデータがあればゲームのメインに飛ぶ
     * なければタイトルに飛ぶ
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 一番最初のセーブデータを表す
        File saveFile = new File(getFilesDir(), "save_0.dat");
        
        // ファイルが存在する場合、ゲーム画面（GameActivity）に飛ぶ
        if (saveFile.exists()) {
            startActivity(new Intent(this, GameActivity.class));
            
        } else {
            // ファイルが存在しない場合、タイトル画面（TitleActivity）に飛ぶ
            startActivity(new Intent(this, TitleActivity.class));
        }
        
        // ランチャー自身は終了する
        finish();
    }
    
}
