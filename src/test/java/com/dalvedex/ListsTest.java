/*
 * Checks theme, country and communiqué lists, the News section tabs, and load-more paging under
 * Robolectric, with expected titles read from the server's feeds. Filters go through the screen's
 * spinner via select, searches through onQueryTextSubmit, and taps are read back with nextStarted.
 * toLoadingRow and pageAnswered are shared with other tests: the first brings a list to its
 * loading row, the second waits out the page it asked for. loadAll repeats scroll-and-wait until
 * the item count stops growing.
 */
package com.dalvedex;

import static com.dalvedex.ArticleTest.FEEDS;
import static com.dalvedex.ArticleTest.page;
import static com.dalvedex.ArticleTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvedex.activites.CommuniqueContentActivity;
import com.dalvedex.activites.NewsActivity;
import com.dalvedex.activites.NewsContentActivity;
import com.dalvedex.activites.NewsContentActivity_new;
import com.dalvedex.activites.TestActivity;
import com.dalvedex.adapters.CommuniqueAdapter;
import com.dalvedex.adapters.NewsAdapter3;
import com.dalvedex.fragments.CommuniqueDetailsFragment;
import com.dalvedex.models.News;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J8-J10: theme and country lists, the News section and the communiqués. */
public class ListsTest extends PortalTestCase {

    /**
     * Article feeds folder under ArticleTest's FEEDS root.
     */
    private static final String ARTICLES = FEEDS + "articles/";

    /**
     * Culture opened from the drawer must list page 1 of the theme 4 feed. The Burkina Faso filter
     * and then a search must narrow it to two titles and then one. Grid cell 1 must open Sénégal's
     * list equal to page 1 of the pays2 feed.
     */
    @Test
    public void drawerThemeAndCountryGridOpenTheirListsWithFilterAndSearch() throws Exception {
        TestActivity home = launch(TestActivity.class, null);
        ((NavigationView) home.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.nav_left_culture, 0);
        NewsContentActivity culture = launch(NewsContentActivity.class, nextStarted());
        assertEquals("Culture", culture.getSupportActionBar().getTitle().toString());
        RecyclerView list = loaded(culture.findViewById(R.id.recycler_view_news));
        assertEquals(feedTitles(ARTICLES + "articles-theme4-1.json"), titles(list));
        select(culture, "Burkina Faso");
        assertEquals(Arrays.asList("FESPACO 2025 : l'Étalon d'or décerné", "FESPACO : les films en compétition"), titles(list));
        culture.onQueryTextSubmit("étalon");
        assertEquals(Collections.singletonList("FESPACO 2025 : l'Étalon d'or décerné"), titles(list));

        GridView countries = home.findViewById(R.id.gridview_sidemenu_pays);
        // getView builds the grid cell directly, so its click listener can be fired without laying
        // the grid out.
        countries.getAdapter().getView(1, null, countries).performClick();   // Sénégal
        NewsContentActivity senegal = launch(NewsContentActivity.class, nextStarted());
        assertEquals(feedTitles(ARTICLES + "articles-pays2-1.json"), titles(loaded(senegal.findViewById(R.id.recycler_view_news))));
    }

    /**
     * Tab 0 shows page 1's first title in the title view above the list and the rest in the list,
     * and loadAll appends page 2. Tab 1 lists most-read, and tapped rows in the themes and
     * countries tabs must start a list intent with TYPE, ID_TYPE and VALUE_TYPE.
     */
    @Test
    public void newsSectionShowsTopNewsALaUneWithLoadMorePlusLusThemesAndCountries() throws Exception {
        TestActivity home = launch(TestActivity.class, null);
        ((NavigationView) home.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.nav_left_cote_divoire, 0);
        NewsActivity news = launch(NewsActivity.class, nextStarted());
        ViewPager tabs = news.findViewById(R.id.tab_viewpager);
        RecyclerView une = loaded(tab(tabs, 0, R.id.recycler_view_news));
        List<String> page1 = feedTitles(ARTICLES + "articles-une-ci-1.json");
        assertEquals(page1.get(0), ((TextView) news.findViewById(R.id.title)).getText().toString());
        assertEquals(page1.subList(1, page1.size()), titles(une));
        loadAll(une);
        List<String> all = new ArrayList<>(page1.subList(1, page1.size()));
        all.addAll(feedTitles(ARTICLES + "articles-une-ci-2.json"));
        assertEquals(all, titles(une));

        tabs.setCurrentItem(1, false);
        assertEquals(feedTitles(ARTICLES + "articles-plus-lus-ci-1.json"), titles(loaded(tab(tabs, 1, R.id.recycler_view_news))));
        tabs.setCurrentItem(2, false);
        RecyclerView themes = loaded(tab(tabs, 2, R.id.recycler_view_news));
        themes.getLayoutManager().findViewByPosition(3).performClick();   // Sport
        Intent theme = nextStarted();
        // Comparing the three extras as one list reports all of them on a failure.
        assertEquals(Arrays.asList("theme", 5, "Sport"), Arrays.asList(theme.getStringExtra("TYPE"),
                theme.getIntExtra("ID_TYPE", 0), theme.getStringExtra("VALUE_TYPE")));
        tabs.setCurrentItem(3, false);
        RecyclerView countries = loaded(tab(tabs, 3, R.id.recyclerview_view_pays));
        countries.getLayoutManager().findViewByPosition(2).performClick();   // Mali
        Intent country = nextStarted();
        assertEquals(Arrays.asList("pays", 3, "Mali"), Arrays.asList(country.getStringExtra("TYPE"),
                country.getIntExtra("ID_TYPE", 0), country.getStringExtra("VALUE_TYPE")));
    }

    /**
     * The drawer's communiqués list must equal its feed's page 1, and filtering to Sénégal leaves
     * one. Tapping it opens the reader, whose page0 fragment must be a CommuniqueDetailsFragment
     * with that title.
     */
    @Test
    public void communiquesFilteredByCountryOpenTheTappedOneInTheCommuniquePager() throws Exception {
        TestActivity home = launch(TestActivity.class, null);
        ((NavigationView) home.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.nav_left_communique, 0);
        CommuniqueContentActivity communiques = launch(CommuniqueContentActivity.class, nextStarted());
        assertEquals("Communiqués", communiques.getSupportActionBar().getTitle().toString());
        RecyclerView list = loaded(communiques.findViewById(R.id.recycler_view_news));
        assertEquals(feedTitles(ARTICLES + "articles-communique-1.json"), titles(list));
        select(communiques, "Sénégal");
        String dakar = "Communiqué : la mairie de Dakar ouvre les inscriptions scolaires";
        assertEquals(Collections.singletonList(dakar), titles(list));

        tap(list, 0);
        NewsContentActivity_new reader = launch(NewsContentActivity_new.class, nextStarted());
        assertEquals(CommuniqueDetailsFragment.class, reader.getFragmentManager().findFragmentByTag("page0").getClass());
        assertEquals(dakar, text(page(reader), R.id.title));
    }

    /**
     * After a country filter, the first tapped row must be the article at POSITION in the NEWS
     * list. Searching dakar in Sénégal's list must also find a communiqué, so a country screen is
     * not limited to one theme.
     */
    @Test
    public void aFilteredListOpensTheTappedArticleAndACountryScreenMatchesAllThemes() throws Exception {
        NewsContentActivity culture = list("theme", 4, "Culture");
        RecyclerView list = loaded(culture.findViewById(R.id.recycler_view_news));
        select(culture, "Côte d'ivoire");
        tap(list, 0);
        Intent open = nextStarted();
        ArrayList<News> articles = open.getParcelableArrayListExtra("NEWS");
        assertEquals(titles(list).get(0), articles.get(open.getIntExtra("POSITION", -1)).getTitle());

        NewsContentActivity senegal = list("pays", 2, "Sénégal");
        list = loaded(senegal.findViewById(R.id.recycler_view_news));
        senegal.onQueryTextSubmit("dakar");
        assertEquals(Arrays.asList("Dakar : ouverture de la session parlementaire",
                "Communiqué : la mairie de Dakar ouvre les inscriptions scolaires"), titles(list));
    }

    /**
     * Eight added articles for country 1 make sixteen, four pages of the feed. loadAll must bring
     * every page with one ad per page and no loading row left, the last row opening the last
     * article. A pull must then return page 1 alone.
     */
    @Test
    public void loadMoreFetchesThePagesUpToTheLastThenStopsAndPullToRefreshStartsAgain() throws Exception {
        synchronized (server.data()) {   // 16 articles of Côte d'ivoire: 4 pages of the feed
            for (int i = 0; i < 8; i++)
                server.data().getJSONArray("articles").put(new JSONObject().put("id", 600 + i).put("country", 1)
                        .put("title", "Dépêche " + i).put("releaseYear", "2020-01-0" + (i + 1)).put("image", "{BASE}/assets/images/x.png"));
        }
        // The expected pages are read after the edit, so they include the added articles.
        List<String> pages = new ArrayList<>();
        for (int p = 1; p <= 4; p++) pages.addAll(feedTitles(ARTICLES + "articles-pays1-" + p + ".json"));
        NewsContentActivity ivoire = list("pays", 1, "Côte d'ivoire");
        RecyclerView list = loaded(ivoire.findViewById(R.id.recycler_view_news));

        tap(list, toLoadingRow(list));   // opens nothing
        assertNull(nextStarted());
        loadAll(list);
        assertEquals(pages, titles(list));
        assertEquals(pages.size() + 4, list.getAdapter().getItemCount());   // one ad a page, no loading row left
        tap(list, list.getAdapter().getItemCount() - 1);
        Intent last = nextStarted();
        assertEquals(pages.get(pages.size() - 1),
                ((News) last.getParcelableArrayListExtra("NEWS").get(last.getIntExtra("POSITION", -1))).getTitle());

        pull(ivoire.getWindow().getDecorView());
        // Page 1 holds 4 articles, so four titles mean the pull replaced the list instead of
        // appending to it.
        idleUntil(() -> titles(list).size() == 4, 10_000);
        assertEquals(pages.subList(0, 4), titles(list));
    }

    /**
     * With ad 902 at index 3 of the communiqué feed, the two-column layout leaves page 1's last
     * communiqué alone in the first column. loadAll must still fetch page 2.
     */
    @Test
    @Config(qualifiers = "land")   // two columns
    public void aTwoColumnListLoadsTheNextPageWhenItsLastRowIsInTheFirstColumn() throws Exception {
        row("ads", 902).getJSONObject("feeds").put("communique", 3);   // page 1: three communiqués, the ad, the fourth on its own
        RecyclerView list = loaded(launch(CommuniqueContentActivity.class, null).findViewById(R.id.recycler_view_news));
        loadAll(list);
        List<String> all = feedTitles(ARTICLES + "articles-communique-1.json");
        all.addAll(feedTitles(ARTICLES + "articles-communique-2.json"));
        assertEquals(all, titles(list));
    }

    /**
     * A picture-only ad sits at index 1 of une-ci and plus-lus-ci, and with checkActivities on,
     * taps on it or on a loading row must start nothing. In each tab, a pull while a page is
     * pending, then a scroll back down, must end with exactly the feed's pages: two for most read,
     * four for à la une.
     */
    @Test
    public void anAdWithoutALinkAndTheLoadingRowOpenNothingAndAPullBeforeTheNextPageLosesNoArticleInTheNewsSectionTabs() throws Exception {
        synchronized (server.data()) {   // a house ad that is only a picture
            server.data().getJSONArray("ads").put(new JSONObject().put("id", 903).put("type", -1).put("title", "Publicité").put("media", "")
                    .put("image", "<img src='" + server.url() + "/assets/images/pub.png' width='100%'>")
                    .put("feeds", new JSONObject().put("une-ci", 1).put("plus-lus-ci", 1)));
        }
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // an intent nothing handles throws
        ViewPager tabs = launch(NewsActivity.class, new Intent().putExtra("TYPE", "CI")).findViewById(R.id.tab_viewpager);
        RecyclerView une = loaded(tab(tabs, 0, R.id.recycler_view_news));
        tap(une, 0);   // the ad: the first article is the top news
        tabs.setCurrentItem(1, false);
        RecyclerView read = loaded(tab(tabs, 1, R.id.recycler_view_news));
        // Row 1 of most read is the ad.
        tap(read, 1);
        read.scrollToPosition(read.getAdapter().getItemCount() - 1);
        idle(100);
        tap(read, read.getAdapter().getItemCount() - 1);   // the loading row of the next page
        assertNull(nextStarted());

        // Each case is the list, its feed file prefix and its page count.
        Object[][] cases = {{read, "articles-plus-lus-ci-", 2}, {une, "articles-une-ci-", 4}};
        for (Object[] c : cases) {
            RecyclerView list = (RecyclerView) c[0];
            toLoadingRow(list);
            pull((View) list.getParent());   // before the next page came: page 1 again, and load-more starts again
            list.scrollToPosition(0);   // the user scrolls up, then down again
            idle(100);
            loadAll(list);
            List<String> expected = new ArrayList<>();
            for (int page = 1; page <= (int) c[2]; page++) expected.addAll(feedTitles(ARTICLES + c[1] + page + ".json"));
            if (list == une) expected.remove(0);   // the top news, shown above the list
            assertEquals(expected, titles(list));
        }
    }

    /**
     * Filtering to a country with no communiqués hides the loading row too; once its page is
     * answered, all countries must show pages 1 and 2. A pull then refreshes to page 1, and
     * load-more must bring page 2 back. In the culture list, clearing a no-match search made
     * during a load must restore the earlier titles.
     */
    @Test
    public void aFilterOrRefreshWhileAPageLoadsLosesNoArticle() throws Exception {
        CommuniqueContentActivity communiques = launch(CommuniqueContentActivity.class, null);
        RecyclerView list = loaded(communiques.findViewById(R.id.recycler_view_news));
        CommuniqueAdapter adapter = (CommuniqueAdapter) list.getAdapter();
        List<String> all = feedTitles(ARTICLES + "articles-communique-1.json");
        all.addAll(feedTitles(ARTICLES + "articles-communique-2.json"));
        toLoadingRow(list);
        select(communiques, "Mali");   // no communiqué there: the loading row is filtered out too
        pageAnswered(adapter::isLoading);
        select(communiques, "Tous les pays");
        assertEquals(all, titles(list));
        tap(list, toLoadingRow(list));   // opens nothing
        assertNull(nextStarted());
        pull(communiques.getWindow().getDecorView());
        idleUntil(() -> titles(list).size() == 4, 10_000);   // the refresh's first page
        pageAnswered(adapter::isLoading);
        assertEquals(all, titles(list));

        NewsContentActivity culture = list("theme", 4, "Culture");
        RecyclerView articles = loaded(culture.findViewById(R.id.recycler_view_news));
        List<String> shown = titles(articles);
        toLoadingRow(articles);
        culture.onQueryTextSubmit("introuvable");
        pageAnswered(((NewsAdapter3) articles.getAdapter())::isLoading);
        culture.onQueryTextSubmit("");
        assertEquals(shown, titles(articles));
    }

    /**
     * The ad's href holds '&' and the ad sits at index 0 of the communiqué and theme feeds;
     * tapping it must start nothing in either screen.
     */
    @Test
    public void anAdWhoseSnippetLinkIsCutOffOpensNothing() throws Exception {
        synchronized (server.data()) {   // the pattern stops at '&': no link is found
            server.data().getJSONArray("ads").put(new JSONObject().put("id", 903).put("type", -1).put("title", "Partenaire")
                    .put("media", "").put("image", "<a href='https://partenaire.example/offre?id=1&src=app'><img src='{BASE}/assets/images/pub.png' width='100%'></a>")
                    .put("feeds", new JSONObject().put("communique", 0).put("theme", 0)));
        }
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // an intent nothing handles throws
        for (Activity screen : new Activity[]{launch(CommuniqueContentActivity.class, null), list("theme", 4, "Culture")}) {
            tap(loaded(screen.findViewById(R.id.recycler_view_news)), 0);
            assertNull(nextStarted());
        }
    }

    /**
     * Builds a list screen from the same three extras that theme and country rows put in their
     * intents.
     */
    private static NewsContentActivity list(String type, int id, String label) {
        return launch(NewsContentActivity.class, new Intent().putExtra("TYPE", type).putExtra("ID_TYPE", id).putExtra("VALUE_TYPE", label));
    }

    /**
     * Returns the list once its adapter has rows, so calls can be chained.
     */
    private static RecyclerView loaded(RecyclerView list) throws InterruptedException {
        idleUntil(() -> list.getAdapter().getItemCount() > 0, 10_000);
        return list;
    }

    /** The view of a tab's fragment, once the pager has made it. */
    private static RecyclerView tab(ViewPager tabs, int position, int viewId) {
        // Waits so the pager has attached the fragment's view before it is read.
        idle(500);
        return ((FragmentPagerAdapter) tabs.getAdapter()).getItem(position).getView().findViewById(viewId);
    }

    private static void select(android.app.Activity screen, String label) {
        Spinner spinner = screen.findViewById(R.id.spinner);
        // Selects each entry whose label equals the text; the idle lets the selection listener run
        // its filter.
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).equals(label)) spinner.setSelection(i);
        idle(500);
    }

    /** What a pull on the screen's list runs. */
    /** Scrolls to the end of the list, where load-more shows its loading row; returns the row's position. */
    static int toLoadingRow(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle(100);
        int loadingRow = list.getAdapter().getItemCount() - 1;
        assertEquals(0, list.getAdapter().getItemViewType(loadingRow));   // 0: the loading row
        return loadingRow;
    }

    /** Waits out load-more's 2 s delay and the answer to its page. */
    static void pageAnswered(BooleanSupplier loading) throws InterruptedException {
        // 2100 ms clears the 2 s delay before the page is asked for.
        idle(2100);
        idleUntil(() -> !loading.getAsBoolean(), 10_000);
    }

    /** Scrolls to the end of the list until load-more brings nothing more. */
    private static void loadAll(RecyclerView list) throws InterruptedException {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // count starts at -1 so the loop runs at least once; it stops when a pass adds no rows,
        // meaning no further page came.
        for (int count = -1; count != adapter.getItemCount(); ) {
            count = adapter.getItemCount();
            list.scrollToPosition(count - 1);
            idle(2100);   // load-more asks for the next page 2 s after showing its loading row
            // The wait ends once the last row is no longer the loading row, i.e. the page came and
            // was appended, or the loading row went away.
            idleUntil(() -> adapter.getItemViewType(adapter.getItemCount() - 1) != 0, 10_000);
        }
    }
}
