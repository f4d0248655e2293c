/*
 * Client for the tracker's HTTP API: each request method builds a path under SITE, fetches it
 * through one of the private helpers and turns the body into results with org.json or Gson.
 * make_request wraps get_stream_request, which sends a GET, while get_post_stream_request sends a
 * form-encoded POST; both hand back the body stream only for status 200 and null otherwise, so
 * callers treat null as failure. Neither helper sends anything until username and password are
 * both non-null, so credentials must be set through the setters or CheckCredentials first. Both
 * helpers share the session key kept on myApp, sending it when present and replacing it from the
 * X-API-Session response header, and both set old_version and last_response_code from each
 * response.
 */
package com.renvilio.tv_episodes;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.renvilio.tv_episodes.model.Episode;
import com.renvilio.tv_episodes.model.Show;
import com.renvilio.tv_episodes.model.UserShow;
import com.renvilio.tv_episodes.model.WatchedEpisode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Service_API
{
	/**
	 * Gives the version number sent with each request and holds the API session key that both
	 * request helpers read and overwrite; with no application the version sent is 0.
	 */
	MyApplication myApp = null;
	static final String RENVILIO_LOGIN_URL = "https://tvtracker.example/";

		public Service_API (MyApplication app) {
			myApp = app;
		}
        /**
         * Both must be non-null before either request helper sends anything; they are joined as
         * user:pass for the Authorization header.
         */
        private String username;
        private String password;
        /**
         * Static, so shared by every instance: holds the HTTP status of the latest response from
         * either helper, non-200 ones included, and stays 0 until a response arrives.
         */
        public static int last_response_code = 0;
        
        /**
         * STATIC_FILES and SITE are built from WEBAPP when the object is created, so assigning
         * WEBAPP later does not change where requests go.
         */
        public String WEBAPP = "https://tvtracker.example/tv/";
        public String STATIC_FILES = WEBAPP + "static/";
        /**
         * Every API path is appended to this, so FindShows requests SITE followed by
         * find-shows?name=...
         */
        private String SITE = WEBAPP + "api/";
        
        public String getUsername()
        {
                return this.username;
        }

        public void setUsername(String username)
        {
                this.username = username;
        }

        public String getPassword()
        {
                return this.password;
        }

        public void setPassword(String password)
        {
                this.password = password;
        }
        
        // Stores the credentials and checks them with a request to the API
        public boolean CheckCredentials(String username, String password)
        {
                this.username = username;
                this.password = password;
                // The check passes when the recent endpoint answers 200 and its body is read, even
                // an empty body, because make_request then returns an empty string rather than
                // null; the credentials stay set even when the check fails.
                return make_request("recent") != null;
        }
        
		/**
		 * Returns the server's success flag, and false when the request fails, the body is not
		 * JSON or it lacks a boolean success key (getBoolean then throws); tvrage_id 42 requests
		 * add-tvrage-show/42.
		 */
		public Boolean AddTVRageShow(int tvrage_id){
			String responce = make_request(String.format("add-tvrage-show/%d", tvrage_id));
			if (responce == null)
				return false;
			try {
				JSONObject jData = new JSONObject(responce);
				return jData.getBoolean("success");
			}
			catch (JSONException e){
				e.printStackTrace();
			}
			return false;
		}
		
		/**
		 * Show details as nested inside show_info; Gson fills the fields by matching JSON keys to
		 * field names.
		 */
		public class season_show {
			long show_id;
			String name;
			String picture_url;
			String thumbnail_url;
			String tvrage_url;
			long runtime;
			long tvrage_id;
			String genre;
		}
		//INFORMATION ABOUT ONE SEASON
		public class season_episode{
			int episode = 0;
			String title;
			int season;
			long airdate;
			long id;
			long watched;
			String tvrage_url;
		}
		
		public class season{
			/**
			 * One season number with its list of season_episode entries.
			 */
			@SerializedName("season")
			int season;
			@SerializedName("episodes")
			List<season_episode> episodes;
			public season(){
				episodes = new ArrayList<season_episode>();
			}
		}
		
		/**
		 * A show with its episodes grouped into season entries, plus the added and ignored values;
		 * the annotations repeat the field names, so by_seasons is matched by its name the same
		 * way.
		 */
		public class show_info
		{
		 @SerializedName("show")
		 season_show show;
		 List<season> by_seasons;
		 @SerializedName("added")
		 String added;
		 @SerializedName("ignored")
		 int ignored;
		 public show_info()
		{
		 by_seasons = new ArrayList<season>();
		}
		}
		
		public List<Show> GetTrendingShows(){
			// The date pattern applies to every Date field Gson meets while reading the trending
			// shows.
			Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
			InputStream stream = get_stream_request("trending");
        	// Null means the request failed (no credentials, an I/O error or a non-200 status),
        	// which callers can tell apart from an empty result.
        	if (stream == null)
        		return null;
    		Reader reader = new InputStreamReader(stream);
    		trending_shows list = gson.fromJson(reader, trending_shows.class);
    		// Gson returns null for an empty body, which is turned into an empty list here.
    		if (list != null)
    			return list.shows;
    		else
    			return new ArrayList<Show>();
		}
		
		/**
		 * Matches a JSON object whose shows array holds the Show models returned by
		 * GetTrendingShows.
		 */
		public class trending_shows
		{
			List<Show> shows = new ArrayList<Show>();
		}
		
		
		/**
		 * Reply to the watched-episodes sync: the three dates are parsed with the reply Gson's
		 * date pattern, followed by the watched records and user shows the server reports.
		 */
		public class watched_episodes_changes_for_user{
    		@SerializedName("since")
    		Date since;
    		@SerializedName("date")
    		Date date;
    		@SerializedName("sync_date")
    		Date sync_date;
    		List<WatchedEpisode> watched_episodes = new ArrayList<WatchedEpisode>();
    		List<UserShow> user_shows = new ArrayList<UserShow>();
    	}
		
		/**
		 * Reply to the episodes sync, with its dates and the shows and episodes the server
		 * returns.
		 */
		public class episodes_changes_for_user{
    		@SerializedName("since")
    		Date since;
    		@SerializedName("date")
    		Date date;
    		@SerializedName("sync_date")
    		Date sync_date;
    		List<Show> shows = new ArrayList<Show>();
    		List<Episode> episodes = new ArrayList<Episode>();
    	}
		
		/*
		 * since - дата синхронизации со времени последней успешной.
		 * */
		public episodes_changes_for_user EpisodesChangesForUser(Date since) {
			Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Locale.US keeps day and month names in English whatever the device language, and ZZZ
			// writes the zone as a numeric offset such as +0300, while the reply is read with the
			// zzz pattern of the Gson above.
			SimpleDateFormat parserSDF=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.US);
			Log.d("since send", parserSDF.format(since));
			nameValuePairs.add(new BasicNameValuePair("since", parserSDF.format(since)));
			
			InputStream stream = get_post_stream_request("episodes-changes-for-user", nameValuePairs);
        	if (stream == null) {
        		return null;
        	}
    		Reader reader = new InputStreamReader(stream);
    		episodes_changes_for_user _episodes_changes_for_user = gson.fromJson(reader, episodes_changes_for_user.class);
    		Log.d("x", "x");
    		Log.d("test", _episodes_changes_for_user.date.toString());
    		Log.d("since", _episodes_changes_for_user.since.toString());
    		
    		return _episodes_changes_for_user;
		}
		
		/*
		 * since - дата синхронизации со времени последней успешной отправки данных
		 * watched_episodes - список измененных данных о успешности просмотра эпизодов
		 * */
		public watched_episodes_changes_for_user WatchedEpisodesChangesForUser(Date since, List<WatchedEpisode> watched_episodes) {
			Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
			// Only fields marked @Expose in WatchedEpisode go into the request, while the reply
			// Gson above reads every field.
			Gson exposedGson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").excludeFieldsWithoutExposeAnnotation().create();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			SimpleDateFormat parserSDF=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.US);
			Log.d("since send", parserSDF.format(since));
			nameValuePairs.add(new BasicNameValuePair("since", parserSDF.format(since)));
			
			// The list becomes JSON array text in a single form field, which getQuery then
			// URL-encodes along with the other fields.
			nameValuePairs.add(new BasicNameValuePair("watched_episodes", exposedGson.toJson(watched_episodes)));
			
			InputStream stream = get_post_stream_request("watched-episodes-changes-for-user", nameValuePairs);
        	if (stream == null)
        		return null;
    		Reader reader = new InputStreamReader(stream);
    		watched_episodes_changes_for_user _watched_episodes_changes_for_user = gson.fromJson(reader, watched_episodes_changes_for_user.class);
    		Log.d("Watched test", _watched_episodes_changes_for_user.date.toString());
    		Log.d("Watched since", _watched_episodes_changes_for_user.since.toString());
    		return _watched_episodes_changes_for_user;
		}
		
		
		
		/**
		 * Search result record that FindShows fills from each element of the results array; every
		 * field is public and all but year also have a getter and setter.
		 */
		public class show implements Serializable {
			public long added;
			public long last_checked;
			public String genre;
			public long id;
			public String name;
			public String picture_url;
			public String status;
			public String thumbnail_url;
			public String tvrage_url;
			public long runtime;
			public long tvrage_id;
			public String year;
			
			public String getStatus() {
				return status;
			}
			public void setStatus(String status) {
				this.status = status;
			}
			public long getAdded() {
				return added;
			}
			public void setAdded(long added) {
				this.added = added;
			}
			public long getLast_checked() {
				return last_checked;
			}
			public void setLast_checked(long last_checked) {
				this.last_checked = last_checked;
			}
			public String getGenre() {
				return genre;
			}
			public void setGenre(String genre) {
				this.genre = genre;
			}
			public long getId() {
				return id;
			}
			public void setId(long id) {
				this.id = id;
			}
			public String getName() {
				return name;
			}
			public void setName(String name) {
				this.name = name;
			}
			public String getPicture_url() {
				return picture_url;
			}
			public void setPicture_url(String picture_url) {
				this.picture_url = picture_url;
			}
			public String getThumbnail_url() {
				return thumbnail_url;
			}
			public void setThumbnail_url(String thumbnail_url) {
				this.thumbnail_url = thumbnail_url;
			}
			public String getTvrage_url() {
				return tvrage_url;
			}
			public void setTvrage_url(String tvrage_url) {
				this.tvrage_url = tvrage_url;
			}
			public long getRuntime() {
				return runtime;
			}
			public void setRuntime(long runtime) {
				this.runtime = runtime;
			}
			public long getTvrage_id() {
				return tvrage_id;
			}
			public void setTvrage_id(long tvrage_id) {
				this.tvrage_id = tvrage_id;
			}
		}
		
		/**
		 * Returns null when the request fails, otherwise the parsed shows; on a JSON error it
		 * returns the shows parsed before the error, so a partial list is possible.
		 */
		public List<show> FindShows(String name){
			List<show> shows = new ArrayList<show>();
			String responce = null;
			try {
				// The name is URL-encoded as UTF-8, so a name with a space, such as a b, is sent
				// as a+b; if encoding throws, responce stays null and the method returns null.
				responce = make_request("find-shows?name=" + URLEncoder.encode(name, "UTF-8") );
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
 			if (responce == null){
				return null;
			} else {
				Gson gson = new Gson();
				JSONObject jData;
				try {
					jData = new JSONObject(responce);
					JSONArray result = jData.getJSONArray("results");
					for (int i=0; i < result.length(); i++){
						// Each array element is turned back into JSON text so Gson can map it onto
						// show.
						show cshow = gson.fromJson(result.get(i).toString(), show.class);
						shows.add(cshow);
					}
				}
				catch (JSONException e){
					e.printStackTrace();
					return shows;
				}
			}
			return shows;
		}
		
        /**
         * Builds a form-encoded body with & between pairs and each name and value URL-encoded, so
         * since=a b and x=1 give since=a+b&x=1; an empty list gives an empty string.
         */
        private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
        {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (NameValuePair pair : params)
            {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }

            return result.toString();
        }
      
        /**
         * Set to true when any response carries an X-Wrong-Version header; nothing in this class
         * sets it back to false.
         */
        public boolean old_version = false;
        /**
         * Sends req as a form-encoded POST with the credentials, app version and any session key
         * as headers, and hands back the body stream, for the caller to read and close, when the
         * status is 200.
         */
        private InputStream get_post_stream_request(String req, List<NameValuePair> posts_params )
		{
				int version = 0;
				HttpURLConnection c = null;
				InputStream is = null;
				if (password != null && username != null )
				{
					// Stays 0 when no application was given.
					if (myApp != null) version = myApp.getAppVersion();
	                try {
	                    //Connect
	                    c = (HttpURLConnection) (new URL(
	                    		SITE + req
	                    		)).openConnection();
	                    c.setUseCaches(false);
	                    c.setDoOutput(true);
	                    c.setRequestMethod("POST"); 
	                    // Base64 of user:pass with NO_WRAP, because a line break inside the
	                    // encoded value would break the header.
	                    c.setRequestProperty("Authorization", "basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
	                    c.setRequestProperty("X-Android-Version", String.valueOf(version));
	                    
	                    if (myApp.session_key != null){
							c.setRequestProperty("X-API-Session", myApp.session_key);
							Log.d("sess", "XX session key sent");
	                    }
	                    
	                    // The headers above must be set before this point, since HttpURLConnection
	                    // refuses request properties once the output stream has started the
	                    // request.
	                    OutputStream os = c.getOutputStream();
	                    BufferedWriter writer = new BufferedWriter(
	                            new OutputStreamWriter(os, "UTF-8"));
	                    writer.write(getQuery(posts_params));
	                    writer.close();
	                    os.close();

	                    //Connect
	                    c.connect();
	                    // Reading a header field makes the connection read the response, so the
	                    // server's version flag and session key are taken here.
	                    if (c.getHeaderField("X-Wrong-Version") != null)	{
	                    	Log.d("VERSION", "You are using wrong version!");
	                    	old_version = true;
	                    }
	                    
	                    if ((c.getHeaderField("X-API-Session") != null))	{
	                    	// Storing the new key on myApp makes the next request from either
	                    	// helper send it.
	                    	myApp.session_key = c.getHeaderField("X-API-Session");
	                    	Log.d("sess", "XX got session key");
	                    }
	                    
	                    int status = c.getResponseCode();
	                    // Recorded before the status check so callers that get null can tell a
	                    // non-200 reply from a network failure.
	                    last_response_code = status;
	                    if (status == HttpURLConnection.HTTP_OK) {
	                    	is = c.getInputStream();
	                    } else {
	                    	Log.e("SAMES","INCORRECT RETURN CODE: " + status);
	                    	// The connection is closed only on failure; on success it stays open
	                    	// because the returned stream still needs it.
	                    	c.disconnect();
	                    }
	                } catch (MalformedURLException e) {
	                  Log.e("httptest", Log.getStackTraceString(e));
	                } catch (IOException e) {
	                  Log.e("httptest", Log.getStackTraceString(e));
	                }
				}
				
                return is;
		}
         
        /**
         * Sends req as a GET through a new Apache HttpClient with the same headers as the POST
         * helper and returns the entity stream for status 200; missing credentials, an I/O error
         * or any other status give null.
         */
        private InputStream get_stream_request(String req) 
        {
                HttpClient httpclient;
                
                if (password != null && username != null )
                {
                	int version = 0;
                	try {
                		if (myApp != null) version = myApp.getAppVersion();
                        httpclient = new DefaultHttpClient();
                        String site = SITE + req;
                        HttpGet request = new HttpGet(site);
                        if (myApp.session_key != null){
							request.setHeader("X-API-Session", myApp.session_key);
	                    }
                        request.setHeader("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
                        request.setHeader("X-Android-Version", String.valueOf(version));
                        HttpResponse response = httpclient.execute(request);
                        // The content is taken before the status is checked so the non-200 branch
                        // can close it.
                        InputStream stream = response.getEntity().getContent();
                        int status = response.getStatusLine().getStatusCode();
                        last_response_code = status;
                        Log.d("CODE", String.valueOf(status));
                        Header[] wrongVersionHeaders = response.getHeaders("X-Wrong-Version");
                        // Any X-Wrong-Version header, whatever its value, marks the app as
                        // outdated.
                        if (wrongVersionHeaders.length > 0) {
                        	Log.d("VERSION", "You are using wrong version!");
                        	old_version = true;
                        }
                        
                        Header[] sessionHeaders = response.getHeaders("X-API-Session");
                        if (sessionHeaders.length > 0) {
                        	// Only the first X-API-Session header is kept, replacing the stored
                        	// key.
                        	myApp.session_key = sessionHeaders[0].getValue();
                        }
                        
                        if(status == HttpURLConnection.HTTP_OK)
                        {
                        Log.d("httptest", "everything OK");
                        // Pull content stream from response
                        return stream;
                        }
    	                else{
    	                	Log.e("SAMES","INCORRECT RETURN CODE: " + String.valueOf(status));
    	                	stream.close();
    	                }
                } catch (MalformedURLException e) {
                  Log.e("httptest", Log.getStackTraceString(e));
                } catch (IOException e) {
                  Log.e("httptest", Log.getStackTraceString(e));
                }
                }
                return null;
        }
 
        /**
         * Reads the whole GET body into one string by joining its lines without their line breaks,
         * so a two-line body {"a": and 1} comes back as {"a":1}; an empty 200 body gives an empty
         * string, and a failed request or a read error gives null.
         */
        private String make_request(String req) 
        {
        	
                String result = "";
                InputStream stream = get_stream_request(req);
                if (stream == null)
                	return null;
                try {
    	                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
    	                String temp;
    	                while((temp = bufferedReader.readLine()) != null)
    	                {
    	                        result = result + temp;
    	                }
    	                bufferedReader.close();
    	                return result;
                } catch (MalformedURLException e) {
                  Log.e("httptest", Log.getStackTraceString(e));
                } catch (IOException e) {
                  Log.e("httptest", Log.getStackTraceString(e));
                }
                return null;
        }
}
