/*
 * Shows six weather charts in a pager inside a floating dialog that leaves the screen behind it
 * usable. Each page is a ChartFragment whose WebView loads a local chart page. Three seconds after
 * that page finishes, it passes its entry from MapActivity.widgetData to renderSolonWidget. The
 * pager and loading spinner sit in static fields so the chart fragments can hide the spinner, and
 * MapActivity.fromTouch with MapActivity.viewPos chooses the opening page. Dragging past the first
 * or last page wraps to the other end.
 */
package com.evrinex.formIt.ui.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrinex.formIt.MapActivity;
import com.evrinex.formIt.R;
import com.evrinex.formIt.gbs.GetWeatherHandler;
import com.evrinex.formIt.util.SimpleViewPagerIndicator;

public class WeatherDialog extends DialogFragment{
                /**
                 * The last two scroll states seen on an edge page, compared to spot a drag that
                 * ends with no page change.
                 */
                int previousState;
        int currentState;
       private PagerAdapter mPagerAdapter;
       private TextView stationId;
        PagerTitleStrip titleStrip;
      public static ViewPager mViewPager;
       public static View loaderView;
        public ImageView imgClose;

@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
          // Inflate the layout for this fragment
              View view = inflater.inflate(R.layout.dialog_weather, container);
              imgClose = (ImageView) view.findViewById(R.id.img_close);
           mViewPager = (ViewPager) view.findViewById(R.id.chart_pager);
         titleStrip =(PagerTitleStrip)  view.findViewById(R.id.pager_title_strip);
          titleStrip.setNonPrimaryAlpha(0);
           stationId= (TextView) view.findViewById(R.id.station_id);
          loaderView = view.findViewById(R.id.loading_spinner);
          mPagerAdapter = new ChartPageSlider(getChildFragmentManager());
          // A limit of six covers all five other pages, so every chart fragment and its WebView is
          // created up front and kept while swiping.
          mViewPager.setOffscreenPageLimit(6);
          mViewPager.setAdapter(mPagerAdapter);

          final SimpleViewPagerIndicator pageIndicator = (SimpleViewPagerIndicator) view.findViewById(R.id.page_indicator);
          pageIndicator.setViewPager(mViewPager);
          pageIndicator.notifyDataSetChanged();
          pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
              @Override
              public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

              }

              @Override
              public void onPageSelected(int position) {

              }

              @Override
              public void onPageScrollStateChanged(int state) {
                  // wrap around when dragging past the first or last page
                  int currentpos = mViewPager.getCurrentItem();
                  // Only pages 0 and 5 update the state pair, so it can still hold values from an
                  // earlier edge visit.
                  if((currentpos == 5)||(currentpos == 0)){
                      previousState = currentState;
                      currentState = state;
                      // 1 is dragging and 0 is idle, so a drag that goes straight to idle means
                      // the pager could not move. Example: on page 5 the user drags past the end
                      // and lets go, the states go 1 then 0, and the pager jumps to page 0 without
                      // animation; on page 0 it jumps to 5.
                      if ((previousState == 1) && (currentState == 0)) {
                          int toSet = 0;
                          if (currentpos == 0) {
                              toSet = 5;

                          }
                          mViewPager.setCurrentItem(toSet, false);
                      }
                  }
              }
          });

        // Removes the dialog title; this must run before the dialog receives its content view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The station text comes from a static value and is read only once, when the view is
            // built.
            stationId.setText(GetWeatherHandler.selectedStationId);
          imgClose.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  getDialog().dismiss();
              }
          });
      return view;
    }
     @Override
     public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
         // Posted so the window changes run after the view is attached. The flags let touches
         // outside the dialog reach the window behind, drop the dim and show a transparent
         // background.
         getView().post(new Runnable() {

                @Override
               public void run() {

                     Window window = getDialog().getWindow();
                       window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                       window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                       getView().invalidate();
                   }
          });

          // A map touch sets this flag to pick the starting page; clearing it means later openings
          // start at page 0.
          if(MapActivity.fromTouch){

              mViewPager.setCurrentItem(MapActivity.viewPos);
              MapActivity.fromTouch=false;

          }

      }

       @Override
       public void onResume() {
              super.onResume();
              DisplayMetrics metrics = new DisplayMetrics();
           ( getActivity().getWindowManager().getDefaultDisplay()).getMetrics(metrics);
           int height = metrics.heightPixels;
          int width = metrics.widthPixels;
            Window window = getDialog().getWindow();
            // Half the screen width less 60 pixels by half the height plus 200 pixels; a 1080 by
            // 1920 screen gives 480 by 1160.
            window.setLayout((width/2)-60, (height/2)+200);
            window.setGravity(Gravity.CENTER);
    }
   private static class ChartPageSlider extends FragmentPagerAdapter {
       public ChartPageSlider(FragmentManager fm) {
           super(fm);
       }

       @Override
       public Fragment getItem(int i) {
           Bundle extras = new Bundle();
           // MapActivity.widgetData needs at least six entries, one per page, or this get throws
           // when that page is created.
           extras.putString("data", MapActivity.widgetData.get(i).toString());
           Fragment fragment = new ChartFragment();
           fragment.setArguments(extras);
           return fragment;
       }

       @Override
       public int getCount() {
           return 6;
       }

       @Override
       public CharSequence getPageTitle(int position) {
           // Positions outside 0 to 5 get a null title.
           String title = null;
           switch (position) {
               case 0:
                   title = "Monthly Temperature";
                   break;
               case 1:
                   title = "Windrose Annual";
                   break;
               case 2:
                   title = "Windrose Speed Dec-Feb";
                   break;
               case 3:
                   title = "Windrose Speed Mar-May";
                   break;
               case 4:
                   title = "Windrose Speed Jun-Aug";
                   break;
               case 5:
                   title = "Windrose Speed Sep-Nov";
                   break;
           }

           return title;
       }
   }
    public static class ChartFragment extends Fragment {
        WebView chartView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final String data = getArguments().getString("data");

      // Inflate the layout for this fragment
           ViewGroup rootView = (ViewGroup) inflater.inflate(
                    R.layout.chart_view, container, false);
            chartView = (WebView) rootView.findViewById(R.id.chart_webview);
            chartView.loadUrl("file:///android_asset/chart/chart_dialog.html");
            // JavaScript must be on for the delayed renderSolonWidget call to run.
            chartView.getSettings().setJavaScriptEnabled(true);
            chartView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished (WebView view, String url) {

                   Log.e("GetView", "" + data);
                   chartView.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                          // The data string is inserted as written into a javascript: URL, so it
                          // must read as a valid script argument, for example JSON text.
                          view.loadUrl("javascript:renderSolonWidget(" +data+")");
                      }
                  }, 3000);
                    // Hides the shared spinner as soon as any page finishes loading, before its
                    // chart is drawn three seconds later.
                    loaderView.setVisibility(View.GONE);

                }
            });

            return rootView;
        }
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

        }



    }

}
