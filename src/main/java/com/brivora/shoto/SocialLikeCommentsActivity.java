/*
 * Shows a screen that only inflates the social likes and comments layout, with no further setup.
 */
package com.brivora.shoto;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SocialLikeCommentsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_like_comments);
    }
}
