/*
 * Holds one feed post as a Serializable object: its type, object and page ids, date string, image
 * and video URLs, message text and a decoded image. It also offers the date reformatted for
 * display and a shortened message. The bitmap is transient, so it is left out of serialization and
 * is null after deserialization.
 */
package com.oblevel.kmtai.blog;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BlogFeedDTO implements Serializable {
    private String postType;
    private String objectId;

    private String pageId;
    private String dtFeed;
    private String imgUrl;
    private String videoUrl;
    private String feedMessage;
    private transient Bitmap bmpImgFeed;

    /**
     * Parses dtFeed as a date and time with a numeric zone offset, and formats it as day, short
     * month name, year and time in the default time zone and locale. On a ParseException it
     * returns an empty string.
     */
    public String getFormattedDtFeed(){

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        DateFormat outputDf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

        String reportDate = "";
        Date date = new Date();
        try {
            date = df.parse(dtFeed);
            reportDate = outputDf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return reportDate;
    } ;

    /**
     * Takes the first 200 characters, or the whole message if it is shorter, and always appends
     * eight dots. For example, a 50-character message returns 58 characters. feedMessage must be
     * non-null.
     */
    public String getShortFeedMessage()
    {
        return feedMessage.substring(0, Math.min(200, feedMessage.length())) + "........";
    }


    public String getFeedMessage() {
        return feedMessage;
    }

    public void setFeedMessage(String feedMessage) {
        this.feedMessage = feedMessage;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }


    public String getDtFeed() {
        return dtFeed;
    }

    public void setDtFeed(String dtFeed) {
        this.dtFeed = dtFeed;
    }

    public Bitmap getBmpImgFeed() {
        return bmpImgFeed;
    }

    public void setBmpImgFeed(Bitmap bmpImgFeed) {
        this.bmpImgFeed = bmpImgFeed;
    }


    public String getPostType() {
        return postType;
    }

    public void setPostType(String postType) {
        this.postType = postType;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }


}
