package me.evlerio.hijriwidget;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * The app's main screen: one page per section. The extra salat_fragment=true, sent by the widgets
 * and notifications, opens the prayer-times page.
 */
public class StartActivity extends AppCompatActivity {

    static final int PAGE_SALAT = 1;

    private static final int[] TITLES = {R.string.tab_home, R.string.tab_salat, R.string.tab_fasting,
            R.string.tab_convert, R.string.tab_age};

    class SectionsPagerAdapter extends FragmentPagerAdapter {
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new StartCardFragment();
                case PAGE_SALAT:
                    return new SalatTableFragment();
                case 2:
                    return new SunnahFastingFragment();
                case 3:
                    return new DateConvertFragment();
                default:
                    return new AgeCalculatorFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TITLES[position]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        Toolbar toolbar = findViewById(R.id.start_toolbar);
        setSupportActionBar(toolbar);

        ViewPager pager = findViewById(R.id.start_pager);
        pager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        TabLayout tabs = findViewById(R.id.start_tabs);
        tabs.setupWithViewPager(pager);
        if (getIntent().getBooleanExtra("salat_fragment", false)) {
            pager.setCurrentItem(PAGE_SALAT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_frist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=me.evlerio.hijriwidget");
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, AboutSection.class));
                break;
            case R.id.calendar_config_id:
                startActivity(new Intent(this, MainConfigActivity.class));
                break;
            case R.id.action_tutorial:
                startActivity(new Intent(this, FixProblemsActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
