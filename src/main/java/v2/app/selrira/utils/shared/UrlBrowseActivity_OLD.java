/*
 * Reads "extra_url" from the intent and shows a UrlBrowseFragment for it, or finishes at once when
 * the extra is missing; back always returns to MainActivity. The fragment routes each opened URL:
 * surf pages start their own activities, paid mail URLs go to the activity's openEmail, and any
 * other URL is first resolved through a SessionDataLoader. A non-null RedirectResponse then picks
 * where to go, while a null one loads the URL in the web view itself. The fragment reloads its URL
 * on every resume.
 */
package v2.app.selrira.utils.shared;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import v2.app.selrira.R;
import v2.app.selrira.activity.BaseActivity;
import v2.app.selrira.activity.MainActivity;
import v2.app.selrira.activity.WebSurfSocialActivity;
import v2.app.selrira.activity.WebSurfingActivity;
import app.selrira.utils.model.RedirectResponse;
import app.selrira.utils.network.PageLoadClient;
import app.selrira.webview.PageLoader;
import app.selrira.webview.SessionDataLoader;

public class UrlBrowseActivity_OLD extends BaseActivity {

    ProgressDialog progressDialog;


    private void showFragment(String url){
        UrlBrowseFragment fragment = UrlBrowseFragment.newInstance(url);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.contentContainer, fragment);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Back does not pop the fragment; it starts MainActivity and finishes this activity.
        openActivityAndFinish(MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url_browse);
        ButterKnife.bind(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.please_wait));

        String url = getIntent().getStringExtra("extra_url");
        if (url != null){
            // After recreation the fragment manager restores the earlier fragment, so adding
            // another here would stack a second one.
            if (savedInstanceState == null) showFragment(url);
        }else{
            finish();
        }
    }


    public static class UrlBrowseFragment extends BaseWebViewFragment implements PageLoadClient.PageLoadListener {
        private String url;
        private PageLoader urlResolver;

        public static UrlBrowseFragment newInstance(String url){
            UrlBrowseFragment fragment = new UrlBrowseFragment();
            // The arguments bundle survives recreation, unlike this field, which is why
            // onCreateView reads the URL back from the arguments.
            fragment.url = url;
            Bundle args = new Bundle();
            args.putString("extra_url", url);
            fragment.setArguments(args);
            return fragment;
        }

        public UrlBrowseFragment(){
            // The resolver is created here because the system recreates fragments through this
            // no-argument constructor.
            urlResolver = new SessionDataLoader();
        }

        private RedirectResponse resolveUrl(String url){
            RedirectResponse redirectResponse = null;
            if(urlResolver != null){
                // The host must be UrlBrowseActivity_OLD, or the cast throws ClassCastException.
                redirectResponse = urlResolver.load(url, (UrlBrowseActivity_OLD)getActivity());
            }
            return redirectResponse;
        }

        @Override
        public void onLoadError(String url) {
        }

        protected void handleResolved(RedirectResponse redirectResponse) {
            // With a null redirect nothing happens, so no page is loaded. For example,
            // "…/surf.php?id=3" opens WebSurfingActivity, while "…/surf.php" without "?" goes to
            // openInBrowser.
            if(redirectResponse.getRedirect() != null){
                if(redirectResponse.getRedirect().contains("/surf_social.php")){
                    ((UrlBrowseActivity_OLD)getActivity()).openActivityAndFinish(WebSurfSocialActivity.class);

                }else if(redirectResponse.getRedirect().contains("/surf.php?")){
                    ((UrlBrowseActivity_OLD)getActivity()).openActivityAndFinish(WebSurfingActivity.class);

                }else{
                    ((UrlBrowseActivity_OLD)getActivity()).openInBrowser(redirectResponse.getRedirect());
                }
            }
        }

        @Override
        public void onPageLoaded(String url) {

        }

        @Override
        public void onUrlOpen(String url) {
            if(url.contains("/surf_social.php")){
                ((UrlBrowseActivity_OLD)getActivity()).openActivityAndFinish(WebSurfSocialActivity.class);
                return;
            }
            if(url.contains("/surf.php")){
                ((UrlBrowseActivity_OLD)getActivity()).openActivityAndFinish(WebSurfingActivity.class);
                return;
            }

            // paid mail pages are handed over to the activity instead of this web view
            if(url.contains("/paid_mail.php") || url.contains("/cgi-bin/paid_mail.cgi")){
                ((UrlBrowseActivity_OLD)getActivity()).openEmail(url);
                return;
            }

            // Only URLs that no rule above matched reach the resolver.
            RedirectResponse redirectResponse = resolveUrl(url);
            if (redirectResponse != null) {
                handleResolved(redirectResponse);

            } else {
                // With no redirect, the URL loads directly in this web view with no extra headers.
                loadUrlWithHeaders(url, null, null);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            url = getArguments().getString("extra_url");
            // The client reports page events back to this fragment and drives the progress bar
            // that the base view set up.
            setClient(new PageLoadClient(this, mProgressBar));
            configureWebView();

            ImageView close_frame_button = v.findViewById(R.id.close_frame_button);
            close_frame_button.setVisibility(View.VISIBLE);
            close_frame_button.setOnClickListener(view -> {
                // The close button takes the activity's back path, which leads to MainActivity.
                getActivity().onBackPressed();
            });
            return v;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Each resume, including the first one after creation, reloads the page from its
            // original URL.
            loadUrlWithHeaders(url, null, null);
        }
    }
}
