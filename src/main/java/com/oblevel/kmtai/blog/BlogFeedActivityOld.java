/*
 * Shows blog feed entries in a swipeable pager, one page per entry of the static listFeedSource.
 * Each page fragment, when its view is built, starts a GetRssFeedTask that downloads and parses
 * the feed's Atom-style XML on a background thread. Back on the UI thread, the task installs a
 * fresh KmtaiListAdapter for that page in a static adaptersList and stamps each item with the
 * source name. Tapping an item opens BlogDetailActivity. The fragments read the activity's static
 * fields, so thisActivity and listFeedSource must be set before the pager builds any page.
 */
package com.oblevel.kmtai.blog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblevel.kmtai.FeedLinkDTO;
import com.oblevel.kmtai.KmMainActivity;
import com.oblevel.kmtai.KmtaiApplication;
import com.oblevel.kmtai.KmtaiDTO;
import com.oblevel.kmtai.KmtaiListAdapter;
import com.oblevel.kmtai.ListDialogFragment;
import com.oblevel.kmtai.R;
import com.oblevel.kmtai.fb.FbFeedDTO;
import com.oblevel.kmtai.util.KmtaiHelper;

import de.l3s.boilerpipe.BoilerpipeExtractor;
import de.l3s.boilerpipe.BoilerpipeProcessingException;
import de.l3s.boilerpipe.document.Image;
import de.l3s.boilerpipe.extractors.CommonExtractors;
import de.l3s.boilerpipe.sax.ImageExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Implements ListPickerListener so that a list dialog can report the picked index through
 * returnValue.
 */
public class BlogFeedActivityOld  extends FragmentActivity
implements ListDialogFragment.ListPickerListener {


    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;


    /**
     * Static so the static fragment class can reach it. onCreate sets it to the activity first and
     * then replaces it with the base context.
     */
    static Context thisContext;

    private static TextView tvNewsListPageTitle1;
    private static ImageView imgSelectNewsSource;
    /**
     * Holds one feed source per pager page. getCount returns its size, and fragments index it by
     * page number, so it must hold at least pageNumber+1 entries whenever a page is built.
     */
    static List<FeedLinkDTO> listFeedSource;
    static Activity thisActivity;
    private FeedLinkDTO feedSourceDTO;
    /**
     * Number of empty adapters that each fragment constructor makes sure exist in adaptersList.
     */
    static int pages;
    private ImageView imgBtnHome;
    private KmtaiApplication kmtaiApplication;

    private TextView tvFbPageTitle;
    private List<String> listFeedIds;
    private ArrayList<FbFeedDTO> fbFeeds;



    /**
     * Wires the header views, reads the selected blog source from the intent, and sets the home
     * button to return to the main screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_activity_new);


        thisActivity = this;
        thisContext = this;

        kmtaiApplication = (KmtaiApplication) getApplicationContext();
        listFeedIds = new ArrayList<String>();

        // The second assignment leaves thisContext as the base context, and that context is what
        // the Tamil typeface lookup below receives.
        thisActivity = this;
        thisContext = getBaseContext();

        imgSelectNewsSource = (ImageView) findViewById(R.id.imgSelectNewsSource);
        tvNewsListPageTitle1 = (TextView)findViewById(R.id.tvNewsListPageTitle1);

        // Loading font face


        Typeface tf = Typeface.createFromAsset(thisActivity.getAssets(), "fonts/Bamini.ttf");

        // The Bamini asset font is applied only to this first title view. The source title further
        // down gets its typeface from KmtaiHelper instead.
        tvNewsListPageTitle1.setTypeface(tf);

        // Without a FEED_SOURCE_BLOG extra this is null, and the source title block below is
        // skipped.
        feedSourceDTO = (FeedLinkDTO) getIntent().getSerializableExtra("FEED_SOURCE_BLOG");

        imgBtnHome = (ImageView) findViewById(R.id.imgBtnHome);

        imgBtnHome.setClickable(true);
        imgBtnHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), KmMainActivity.class);
                // CLEAR_TOP brings an existing KmMainActivity to the front and finishes the
                // activities stacked above it, rather than starting a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);

            }
        });

        tvFbPageTitle = (TextView)findViewById(R.id.tvFbPageTitle);

        if(feedSourceDTO != null) {

            tvFbPageTitle.setTypeface(KmtaiHelper.GetTamilTypeface(thisContext));

            tvFbPageTitle.setText(KmtaiHelper.GetTamilUnicode(feedSourceDTO.getNameSource()));
        }

        fbFeeds = new ArrayList<FbFeedDTO>();

    }








    /**
     * Shows the picked index in a toast, then moves the pager to index 4. mViewPager must already
     * be set when this is called.
     */
    @Override
    public void returnValue(int value) {
        Toast.makeText(thisActivity, String.valueOf(value), Toast.LENGTH_SHORT).show();
        mViewPager.setCurrentItem(4);
    }




    /**
     * A number of items equal to the number of sections
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Pager positions start at 0 and section numbers start at 1. For example, position 0
         * becomes section 1, and each fragment subtracts 1 to get back to index 0.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment with the page number as its lone argument.
            return PlaceholderFragment.newInstance(position+1);
        }

        @Override
        public int getCount() {
            // One page per feed source.
            return listFeedSource.size();
        }

        /**
         * Only positions 0 to 2 have titles. Every other position returns null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.title_section2).toUpperCase(l);
                case 2:
                    return getString(R.string.title_section3).toUpperCase(l);
            }
            return null;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment implements AdapterView.OnItemClickListener{


        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        private static ArrayList<KmtaiDTO> CustomListViewValuesArr = new ArrayList<KmtaiDTO>();
        /**
         * Static, so one list is shared by every fragment instance and survives fragment
         * re-creation. The index is the zero-based page number.
         */
        private static ArrayList<KmtaiListAdapter> adaptersList = new ArrayList<KmtaiListAdapter>();
        private ListView listview;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();

            // Keeping the section number in the arguments bundle lets the framework restore it
            // when it re-creates the fragment.
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }



        private KmtaiListAdapter adapter;
        private GetRssFeedTask getRssFeedTask;

        /**
         * Pads adaptersList with empty adapters up to pages entries and keeps any adapter already
         * there. For example, with pages=3 and one adapter stored, two are appended. It reads
         * BlogFeedActivityOld.thisActivity, so the activity must exist before any fragment is
         * constructed.
         */
        public PlaceholderFragment() {

            for(int i=0;i< BlogFeedActivityOld.pages ; i++)
            {
                KmtaiListAdapter kmtaiListAdapter = new KmtaiListAdapter(BlogFeedActivityOld.thisActivity, new ArrayList<KmtaiDTO>(), BlogFeedActivityOld.thisActivity.getBaseContext());
                if(adaptersList.size()<=(i))
                {
                    adaptersList.add(kmtaiListAdapter);
                    if(listview != null)
                        listview.setAdapter(adaptersList.get(i));
                }

            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            int pageNumber = getArguments().getInt(ARG_SECTION_NUMBER) - 1; // section numbers start at 1
            View rootView = inflater.inflate(R.layout.news_activity_pager_frag, container, false);
             listview = (ListView) rootView.findViewById(R.id.listnews);

            listview.setOnItemClickListener(this);


            // Each time the view is built, a new fetch starts for this page's feed URL. The task
            // reports back through parseRssFeedtoKmtaiDTO.
            getRssFeedTask = new GetRssFeedTask(getActivity().getBaseContext(), CustomListViewValuesArr, BlogFeedActivityOld.listFeedSource.get(pageNumber).feedUrl);
            getRssFeedTask.execute();

            return rootView;
        }

        /**
         * The page's view goes with its screen or off the pager: its fetch stops before it reaches
         * a fragment with no activity, its dialog closes now, and a view made again fetches again.
         */
        @Override
        public void onDestroyView() {
            // pdia is created in onPreExecute, which runs when execute() is called in
            // onCreateView, so it exists by the time the view is destroyed.
            getRssFeedTask.cancel(true);
            getRssFeedTask.pdia.dismiss();
            super.onDestroyView();
        }




        /**
         * Runs on the UI thread from the fetch task's onPostExecute. It swaps in a new adapter
         * built over the freshly parsed items rather than updating the old one.
         */
        public void parseRssFeedtoKmtaiDTO(ArrayList<KmtaiDTO> arrKmtaiDTO)
        {
            int pageNumber = getArguments().getInt(ARG_SECTION_NUMBER) - 1; // section numbers start at 1


            // The pager also creates the neighbouring fragments, so one adapter is kept per page.
            KmtaiListAdapter kmtaiListAdapter = new KmtaiListAdapter(getActivity(), arrKmtaiDTO, getActivity().getBaseContext());
            // If the slot exists, it is replaced. Otherwise the adapter is appended, which lands
            // at index pageNumber only when the list holds exactly pageNumber entries (for
            // example, size 2 and page 2).
            if(adaptersList.size() > (pageNumber))
            {

                    adaptersList.set(pageNumber,kmtaiListAdapter);
                if(listview != null)
                    listview.setAdapter(adaptersList.get(pageNumber));
            }
            else
            {
                adaptersList.add(kmtaiListAdapter);
                if(listview != null)
                listview.setAdapter(adaptersList.get(pageNumber));
            }

            // The source name is set on the same DTO objects the new adapter was given. The notify
            // call below then asks the list to redraw with them.
            for(KmtaiDTO kmtaiDTO : arrKmtaiDTO) {

                kmtaiDTO.setFeedSource(BlogFeedActivityOld.listFeedSource.get(pageNumber).getNameSource());
            }


            adaptersList.get(pageNumber).notifyDataSetChanged();


        }


        /**
         * Runs on the background thread. It builds one KmtaiDTO per <entry> element, in document
         * order. A malformed URL throws before the inner try and reaches the caller as an
         * IOException. Any failure while reading or parsing is printed, and the items built so far
         * are returned.
         */
        private ArrayList<KmtaiDTO> getAndroidPitRssFeed(String feedUrl) throws IOException {


            InputStream in = null;
            ArrayList<KmtaiDTO> arrKmtaiDTO = new ArrayList<KmtaiDTO>();
            try {
                URL url = new URL(feedUrl);
                try {

                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // Do not resolve entities from the remote document.
                    try {
                        // A parser that lacks this feature throws here. The error is printed and
                        // parsing continues without it.
                        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    }
                    dbf.setExpandEntityReferences(false);
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    in = url.openStream();
                    Document doc = db.parse(new InputSource(in));

                    // normalize merges adjacent text nodes, so an element's first child holds its
                    // whole text rather than a fragment of it.
                    doc.getDocumentElement().normalize();

                    System.out.println("testing this xml");


                    // Only Atom-style entry elements are read. A document with none yields an
                    // empty list.
                    NodeList nodes = doc.getElementsByTagName("entry");
                    //parse child elements of each entry tag
                    for(int i = 0; i < nodes.getLength(); i++)
                    {
                        Node currentNode = nodes.item(i);
                        KmtaiDTO kmtaiDTO = new KmtaiDTO();

                        String nodeName ;

                        NodeList nodeChild = currentNode.getChildNodes();
                        for(int j = 0; j < nodeChild.getLength(); j++)
                        {
                            nodeName = nodeChild.item(j).getNodeName();
                            // Only the first child's value is taken. An element with no children
                            // leaves null and sets nothing below.
                            String nodeString = null;
                            if(nodeChild.item(j).getFirstChild() != null)
                                nodeString = nodeChild.item(j).getFirstChild().getNodeValue();

                            // Atom links carry their target in the href attribute, so for
                            // rel="alternate", or no rel at all, that value replaces the element's
                            // text.
                            if("link".equals(nodeName) && (nodeChild.item(j).getAttributes().getNamedItem("rel") == null
                                    || nodeChild.item(j).getAttributes().getNamedItem("rel").getNodeValue().equals("alternate"))) {

                                // A matching link with no href attribute makes getNamedItem return
                                // null, which throws here. The outer catch then ends the loop with
                                // the entries read so far.
                                nodeString = nodeChild.item(j).getAttributes().getNamedItem("href").getNodeValue();
                            }

                            if (nodeString != null) {


                                if ("title".equals(nodeName)) {

                                    System.out.println(nodeString);
                                    kmtaiDTO.setTitle(nodeString);
                                } else if ("content".equals(nodeName)) {

                                    System.out.println(nodeString);
                                    kmtaiDTO.setFeedSummary(nodeString);
                                } else if ("pubDate".equals(nodeName)) {

                                    // The printed copy drops " +0000", but the stored value is the
                                    // raw string.
                                    System.out.println(nodeString.replace(" +0000", ""));
                                    kmtaiDTO.setFeedDateAsString(nodeString);
                                } else if ("updated".equals(nodeName)) {


                                    // pubDate and updated both set the date, so whichever appears
                                    // later in the entry wins. Summary elements are skipped, so
                                    // only content fills the feed summary.
                                    kmtaiDTO.setFeedDateAsString(nodeString);
                                } else if ("summary".equals(nodeName)) {

                                    // do nothing
                                } else if ("author".equals(nodeName) || "dc:creator".equals(nodeName)) {

                                    System.out.println(nodeString);
                                } else if ("link".equals(nodeName)) {

                                    System.out.println(nodeString);
                                    // A link with any other rel keeps its element text. For an
                                    // empty Atom link that text is null, so it sets nothing.
                                    kmtaiDTO.setRssFeedUrl(nodeString);
                                } else if ("thumbnail".equals(nodeName)) {


                                    System.out.println(nodeString);
                                }
                            }

                        }

                        // Every entry is added, even one from which no known field was read.
                        arrKmtaiDTO.add(kmtaiDTO);

                    }


                }

                catch (Exception ex)
                {
                    // The exception is swallowed here, so the caller receives the partly filled
                    // list rather than an error.
                    System.out.println(ex.getMessage());
                }

            } finally {

                if (in != null) {

                    in.close();
                }
            }

            return arrKmtaiDTO;
        }





        /**
         * arg2 is the tapped row's position. The item is looked up through the shared adaptersList
         * slot for this page and sent to BlogDetailActivity under "news_dto".
         */
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

            int pageNumber = getArguments().getInt(ARG_SECTION_NUMBER) - 1;

            KmtaiDTO c = (KmtaiDTO) adaptersList.get(pageNumber).getItem(arg2);

            Intent newsDetailActivityIntent = new Intent(getActivity(), BlogDetailActivity.class);

            newsDetailActivityIntent.putExtra("news_dto" , c);

            startActivityForResult(newsDetailActivityIntent, 0);
        }


        /**
         * Shows a progress dialog on the fragment's activity, fetches and parses one feed URL in
         * the background, then hands the list to the fragment. onDestroyView reads pdia to close
         * the dialog.
         */
        private class GetRssFeedTask extends AsyncTask<Void, Void, ArrayList<KmtaiDTO>> {


            private Context context;
            private ProgressDialog pdia;
            String listFeedUrl;



            public GetRssFeedTask(Context context, ArrayList<KmtaiDTO> listKmtaiDto, String listFeedUrl)
            {
                this.context = context;
                this.listFeedUrl = listFeedUrl;
            }

            @Override
            protected void onPreExecute(){
                super.onPreExecute();
                pdia = new ProgressDialog(getActivity());
                pdia.setMessage("Loading...");
                pdia.show();
            }

            @Override
            protected ArrayList<KmtaiDTO> doInBackground(Void... unused) {

                // doInBackground always returns a list. On an IOException the list is empty, and
                // the page's adapter is still replaced with an empty one.
                ArrayList<KmtaiDTO> result = new ArrayList<KmtaiDTO>();

                try {
                    result.addAll(getAndroidPitRssFeed(listFeedUrl));
                } catch (IOException e) {
                    e.printStackTrace();

                }

                return result;
            }

            /**
             * A task cancelled by onDestroyView does not reach this method, because AsyncTask
             * calls onCancelled instead, so a destroyed view is never filled.
             */
            protected void onPostExecute(ArrayList<KmtaiDTO> rssFeed) {

                if (rssFeed != null) {
                    parseRssFeedtoKmtaiDTO(rssFeed);
                }
                pdia.dismiss();
            }
        }



        /**
         * Downloads one image URL as a Bitmap in the background, stores it on the given DTO and
         * refreshes the adapter. If the download or decode fails, the result is null.
         */
        private class DownloadImageTaskForRss extends AsyncTask<String, Void, Bitmap> {

            KmtaiDTO kmtaiDTO;
            KmtaiListAdapter adapter;
            public  DownloadImageTaskForRss(KmtaiDTO kmtaiDTO, KmtaiListAdapter adapter){

                this.kmtaiDTO = kmtaiDTO;
                this.adapter = adapter;
            }

            protected Bitmap doInBackground(String... urls) {
                String urldisplay = urls[0];
                Bitmap mIcon11 = null;
                try {
                    InputStream in = new java.net.URL(urldisplay).openStream();
                    mIcon11 = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
                return mIcon11;
            }

            protected void onPostExecute(Bitmap result) {
                // A null bitmap from a failed download is stored as well, replacing any earlier
                // image.
                kmtaiDTO.setFeedBmpImg(result);
                adapter.notifyDataSetChanged();


            }
        }



        /**
         * Uses boilerpipe's article extractor to find images on the entry's linked page. It takes
         * the source of the first image after sorting, or an empty string if there are none or
         * extraction fails, and then hands that URL to DownloadImageTaskForRss.
         */
        private class ExtractImageLinkFromRss extends AsyncTask<String, Void, String> {

            KmtaiDTO kmtaiDTO;
            KmtaiListAdapter adapter;

            public  ExtractImageLinkFromRss(KmtaiDTO kmtaiDTO, KmtaiListAdapter adapter){

                this.kmtaiDTO = kmtaiDTO;
                this.adapter = adapter;
            }

            protected String doInBackground(String... urls) {


                BoilerpipeExtractor extractor = CommonExtractors.ARTICLE_EXTRACTOR;
                ImageExtractor ie = ImageExtractor.INSTANCE;

                String imageUrl = "";

                try {
                    // A null or invalid RssFeedUrl ends in one of the catches below, and the empty
                    // string is returned.
                    URL url = new URL(kmtaiDTO.getRssFeedUrl());
                    List<Image> imgUrls = ie.process(url, extractor);
                    Collections.sort(imgUrls);

                    if(imgUrls.size()>0 && imgUrls.get(0) != null && imgUrls.get(0).getSrc() != null)
                        imageUrl = imgUrls.get(0).getSrc();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (BoilerpipeProcessingException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                }

                return imageUrl;
            }

            protected void onPostExecute(String result) {
                kmtaiDTO.setFeedImgUrl(result);
                if(kmtaiDTO.getFeedImgUrl()!= null && kmtaiDTO.getFeedImgUrl()!= "") {
                    new DownloadImageTaskForRss(kmtaiDTO, adapter).execute(kmtaiDTO.getFeedImgUrl());
                }


            }
        }

    }}
