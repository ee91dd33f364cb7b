/*
 * Supplies the pages of a ViewPager from a list of intro slides. Each page inflates the
 * intro_screen layout, fills its image, title and description from the slide at that position, and
 * adds itself to the container. The inflated view is also the page's key object, so
 * isViewFromObject compares by identity and destroyItem removes that same view.
 */
package me.evlerio.hijriwidget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class IntroPagerAdapter extends PagerAdapter {

    private Context context;
    private List<IntroSlide> slides;

    IntroPagerAdapter(Context context, List<IntroSlide> slides){
        this.context = context;
        this.slides = slides;
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        return v == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with a null root because the view is added to the container by
        // hand below.
        View slide_layout = layoutInflater.inflate(R.layout.intro_screen, null);

        ImageView imageView = slide_layout.findViewById(R.id.intro_img);
        TextView title = slide_layout.findViewById(R.id.intro_title);
        TextView description = slide_layout.findViewById(R.id.intro_description);

        title.setText(slides.get(position).getTitle());
        description.setText(slides.get(position).getDescription());
        imageView.setImageResource(slides.get(position).getImage());

        container.addView(slide_layout);
        return slide_layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }
}
