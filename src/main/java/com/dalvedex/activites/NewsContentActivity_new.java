/*
 * Pages through a list of articles with one fragment per item. The pages are platform fragments,
 * so the inner NewsPagerAdapter manages them itself. It batches adds and removes into one
 * transaction per pager update and reuses pages found by tag after a recreation. It makes only the
 * displayed page's menu visible and installs that page's toolbar as the action bar. The text size
 * menu pushes the chosen size to every page that currently has a view.
 */
package com.dalvedex.activites;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalvedex.R;
import com.dalvedex.fragments.CommuniqueDetailsFragment;
import com.dalvedex.fragments.EvenementDetailsFragment;
import com.dalvedex.fragments.NewsDetailsFragment;
import com.dalvedex.models.DalvedexObject;
import com.dalvedex.models.News;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Pager des articles : une page par élément de "NEWS", ouvert à "POSITION". "DALVEDEX_TYPE" choisit
 * la page : EvenementDetailsFragment, CommuniqueDetailsFragment, sinon NewsDetailsFragment.
 */
public class NewsContentActivity_new extends AppCompatActivity {

    /**
     * Matched against the "DALVEDEX_TYPE" extra; the default 0, or any other value, gives news
     * pages.
     */
    public static final int EVENEMENT_DALVEDEX = 1;
    public static final int COMMUNIQUE_DALVEDEX = 2;

    private ViewPager mPager;
    private NewsPagerAdapter mPagerAdapter;
    private ArrayList<News> mList;
    private DalvedexObject mSousEvenement;
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_content_new);

        Intent caller = getIntent();
        // This list must be present, because getCount reads its size.
        mList = caller.getParcelableArrayListExtra("NEWS");
        // Rubrique de l'article (SousEvenementActivity) : titre des pages EvenementDetailsFragment
        mSousEvenement = caller.getParcelableExtra("SOUS_EVENEMENT");
        mType = caller.getIntExtra("DALVEDEX_TYPE", 0);

        mPager = (ViewPager) findViewById(R.id.pager);
        // This is the platform FragmentManager, not the support one, because the pages are
        // android.app.Fragment.
        mPagerAdapter = new NewsPagerAdapter(getFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Set after the adapter so the pager can move to that page; ViewPager clamps an
        // out-of-range position to the list bounds.
        mPager.setCurrentItem(caller.getIntExtra("POSITION", 0));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public ViewPager getPager() {
        return mPager;
    }

    public PagerAdapter getPagerAdapter() {
        return mPagerAdapter;
    }

    public DalvedexObject getSousEvenement() {
        return mSousEvenement;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Les pages ajoutent leurs propres items (partager, commentaires)
        getMenuInflater().inflate(R.menu.menu_news_content_new, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_textsize) {
            // 0 petit, 1 moyen, 2 grand : la valeur "setting_textsize" des pages
            int size = getPreferences(MODE_PRIVATE).getInt("setting_textsize", 1);
            // The size is read from activity-private preferences and preselected in the dialog.
            new AlertDialog.Builder(this)
                    .setTitle("Taille du texte")
                    .setSingleChoiceItems(new String[]{"Petit", "Moyen", "Grand"}, size, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the chosen index, 0 to 2, passed straight to the pages.
                            mPagerAdapter.setTextSize(which);
                            dialog.dismiss();
                        }
                    }).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Les pages sont des android.app.Fragment : pas de FragmentStatePagerAdapter pour elles dans nos
     * dépendances. Chaque page est ajoutée au pager sous le tag "page"+position et retirée quand elle
     * sort ; seule la page affichée montre son menu.
     */
    class NewsPagerAdapter extends PagerAdapter {
        private final FragmentManager mFragmentManager;
        /**
         * Pages the pager currently holds, keyed by position, so text size changes can reach them.
         */
        private final SparseArray<Fragment> mPages = new SparseArray<>();
        /**
         * Open transaction that gathers adds and removes until finishUpdate commits it.
         */
        private FragmentTransaction mCurTransaction;
        private Fragment mCurrentPage;
        /**
         * Set when the displayed page or the set of pages changes, so finishUpdate refreshes the
         * toolbar.
         */
        private boolean mChanged;

        NewsPagerAdapter(FragmentManager fm) {
            mFragmentManager = fm;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        /**
         * Builds a fresh page for mType from the article at that position.
         */
        private Fragment getItem(int position) {
            News news = mList.get(position);
            switch (mType) {
                case EVENEMENT_DALVEDEX:
                    return EvenementDetailsFragment.create(position, news);
                case COMMUNIQUE_DALVEDEX:
                    return CommuniqueDetailsFragment.create(position, news);
                default:
                    return NewsDetailsFragment.create(position, news);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The transaction is opened lazily and shared by every call within one pager update.
            if (mCurTransaction == null)
                mCurTransaction = mFragmentManager.beginTransaction();
            // Une page gardée par le FragmentManager (rotation) est reprise
            Fragment page = mFragmentManager.findFragmentByTag("page" + position);
            if (page == null) {
                page = getItem(position);
                // Added into the pager itself under the same tag used for the lookup, so a later
                // lookup finds it.
                mCurTransaction.add(container.getId(), page, "page" + position);
            }
            // Menus start hidden; setPrimaryItem shows the one for the displayed page.
            page.setMenuVisibility(false);
            mPages.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (mCurTransaction == null)
                mCurTransaction = mFragmentManager.beginTransaction();
            mCurTransaction.remove((Fragment) object);
            // Removed from mPages so that text size changes skip pages that are gone.
            mPages.remove(position);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            Fragment page = (Fragment) object;
            // Nothing happens when the same page is reported again, which the pager does on each
            // update.
            if (page != mCurrentPage) {
                if (mCurrentPage != null)
                    mCurrentPage.setMenuVisibility(false);
                page.setMenuVisibility(true);
                mCurrentPage = page;
                mChanged = true;
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (mCurTransaction != null) {
                // commitAllowingStateLoss lets the update go through even after the activity state
                // has been saved.
                mCurTransaction.commitAllowingStateLoss();
                mCurTransaction = null;
                // The commit runs now, so new pages can have their views before the toolbar lookup
                // below.
                mFragmentManager.executePendingTransactions();
                mChanged = true;
            }
            // Waits while the displayed page has no view yet; mChanged stays set, so a later
            // finishUpdate tries again.
            if (mChanged && mCurrentPage != null && mCurrentPage.getView() != null) {
                mChanged = false;
                // Chaque page installe sa Toolbar à sa création : on remet celle de la page
                // affichée, qui porte alors le menu.
                View view = mCurrentPage.getView();
                Toolbar toolbar = view.findViewById(R.id.toolbar2);
                // A page carries its toolbar as toolbar2, or else as toolbar1.
                if (toolbar == null)
                    toolbar = view.findViewById(R.id.toolbar1);
                setSupportActionBar(toolbar);
                // Reapplies the saved size, default 1, to every live page after a page switch.
                setTextSize(getPreferences(MODE_PRIVATE).getInt("setting_textsize", 1));
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A pager child belongs to a page when that child is the fragment's root view.
            return ((Fragment) object).getView() == view;
        }

        /**
         * Applique la taille (0, 1 ou 2) aux pages créées ; chaque page l'enregistre.
         */
        void setTextSize(int size) {
            for (int i = 0; i < mPages.size(); i++) {
                Fragment page = mPages.valueAt(i);
                // Pages whose view isn't created yet are skipped, and this call does not come back
                // to them.
                if (page.getView() == null)
                    continue;
                if (page instanceof EvenementDetailsFragment)
                    ((EvenementDetailsFragment) page).setSizeText(size);
                else if (page instanceof CommuniqueDetailsFragment)
                    ((CommuniqueDetailsFragment) page).setSizeText(size);
                else
                    ((NewsDetailsFragment) page).setSizeText(size);
            }
        }
    }
}
