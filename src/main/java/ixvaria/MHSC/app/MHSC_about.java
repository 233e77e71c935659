/*
 * Shows an HTML information page in a WebView and adds an options-menu action that cycles its text
 * size through five steps. onActivityCreated starts at step 3, finds the WebView and loads the
 * page through Init. Each press of the menu action calls FontSize, which moves to the next step
 * and applies the matching WebSettings text size. Each resume sends an Analytics screen view.
 */
package ixvaria.MHSC.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class MHSC_about extends Fragment{
		
	/**
	 * Current text-size step, kept in 1..5 and mapped to SMALLEST..LARGEST, where 3 is NORMAL.
	 */
	private int font_size;
	
	private WebView about;
	
	 /**
	  * Only called because onActivityCreated calls setHasOptionsMenu(true).
	  */
	 public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	       getActivity().getMenuInflater().inflate(R.menu.about, menu);
	   }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true only for the font action; any other item is left to the superclass.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.action_police:
				FontSize();
			break;
			default:
				handled = super.onOptionsItemSelected(item);
			break;
		}
	    return handled;
	}
	
	public void FontSize(){
		
		font_size++;
		
		// Wraps the cycle: from step 5 the increment gives 6, which resets to 1 and reloads the
		// page through Init before SMALLEST is applied. For example, 3 becomes 4 (LARGER), and 5
		// becomes 1 (SMALLEST).
		if (font_size >= 6){
			font_size = 1;
			Init();
		}
		
		// This local lookup hides the field of the same name, but both find the same R.id.about_me
		// view.
		WebView about = (WebView) getActivity().findViewById(R.id.about_me);
		
		WebSettings settings = about.getSettings();
		
		TextSize text_size = null;
		
		if (font_size == 1)
			text_size = TextSize.SMALLEST;
		if (font_size == 2)
			text_size = TextSize.SMALLER;
		if (font_size == 3)
			text_size = TextSize.NORMAL;
		if (font_size == 4)
			text_size = TextSize.LARGER;
		if (font_size == 5)
			text_size = TextSize.LARGEST;
		
		settings.setTextSize(text_size);
		// Single-column layout makes the text wrap to the screen width at the new size.
		settings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about, container, false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Tracker easyTracker = EasyTracker.getInstance(getActivity());
		easyTracker.set("&cd", "A propos");
		easyTracker.send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onActivityCreated(Bundle state)
	{
		super.onActivityCreated(state);
		// Starts at NORMAL, so the first press gives LARGER.
		font_size = 3;
		setHasOptionsMenu(true);
		// Done here rather than in onCreateView because only now is the inflated layout part of
		// the activity's view tree.
		about = (WebView) getActivity().findViewById(R.id.about_me);
		Init();
	}
	
	public void Init(){
	    // Inline page whose body font is loaded from the app's assets folder.
	    String summary = "<meta charset=\"UTF-8\" />" +
				"<html><head>" +
				"<style>" +
				"@font-face { font-family: 'roboto'; src: url('file:///android_asset/fonts/roboto_thin.ttf'); }" +
				"body { font-family: 'roboto'; }" +
				"</style>" +
				"<body><p>Application réalisée par <b>Jean DUPONT</b>." +
				"<br />Etudiant en CPGE au lycée des Eucalyptus à Nice." +
				"<br /> <br />Vous pouvez me contacter :" +
				"<br />- Email : <a href='mailto:jean.dupont@mail.example'>jean.dupont@mail.example</a>" +
				"<br />- Twitter : <a href='https://twitter.com/jeandupont_dev'>@jeandupont_dev</a>" +
				"<br /><br />Toutes les informations présentes dans l'application sont directement et automatiquement prises sur le site MHSCfoot.com" +
				"<br /><br />Bibliothèques utilisées :" +
				"<br /><ul>" +
				"<li>PullToRefresh</li>" +
				"<li>Crouton</li>" +
				"<li>Support Library</li>" +
				"<li>URL Image View Helper</li>" +
				"<li>YouTube API 1.0</li>" +
				"<li>ViewPagerIndicator</li>" +
				"<li>Google Analytics</li>" +
				"<li>PhotoView</li>" +
				"<li>Google Play Services</li>" +
				"</ul>" +
				"</p></body></head></html>";

	    // The MIME type carries the charset so the accented characters are decoded as UTF-8.
	    about.loadData(summary, "text/html; charset=UTF-8", "UTF-8");
	}
}
