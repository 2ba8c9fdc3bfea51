/*
 * Talks to the leaderboard server by posting form fields over HTTP and reading the XML reply with
 * SAX, using itself as content handler. Each request method first checks the stored user id,
 * builds a fresh SAX parser and HTTP client, posts to a script under the wbgcLink resource and
 * parses the reply. Parsing sets status from a message element and then, while status is true,
 * stores the user id and name or collects score rows. Callers read the result through isStatus,
 * getScores and getCurrentRank. Scores that fail to submit are kept per discipline as JSON in
 * shared preferences until a later submit succeeds.
 */
package com.ellavia.parsers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellavia.R;
import com.ellavia.models.WBGCFailScore;
import com.ellavia.models.WBGCUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class WBGCParser extends DefaultHandler{

	private SAXParserFactory spf;
	private SAXParser sp;
	private ParserAdapter pa;
	private InputStream is;	
	
	private HttpParams httpParameters;
	private DefaultHttpClient client;
	
	/**
	 * Set only by a message element's status attribute or by a request method's local shortcut,
	 * and kept until changed, so callers reset it before each request.
	 */
	private boolean status=false;

	private StringBuffer currentValue = null;
	/**
	 * Never cleared here, so rows from every reply parsed by one instance add up.
	 */
	private ArrayList<WBGCUser> scores = new ArrayList<WBGCUser>();

	/**
	 * Reset only by submitScore; it stays null unless a message element carries a rank.
	 */
	String currentRank = null;

	
	private Context mContext;
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor sharedEditor;
	
	public WBGCParser(Context context) {
		mContext=context;
		sharedPref = mContext.getSharedPreferences("wbgcpref", Context.MODE_PRIVATE);
		sharedEditor=sharedPref.edit();
	}
	
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    	currentValue = new StringBuffer();
    	
        if (localName.equalsIgnoreCase("message")) {
			// Only "YES" (any case) sets success; any other value clears it, and a missing
			// attribute leaves the previous status.
			if (attributes.getValue("status")!=null) {
				if (attributes.getValue("status").equalsIgnoreCase("YES"))
					status=true;
				else status = false;
			}
			// A message without rank leaves the earlier value unchanged.
			if (attributes.getValue("rank")!=null) {
                currentRank = attributes.getValue("rank");
            }
		}
        else if (localName.equalsIgnoreCase("user")) {
        	// User and score rows are applied only after a message element has set status true, so
        	// the reply must put the message element first.
        	if (status) {
		    	sharedEditor.putString("wbgcprefUserid", attributes.getValue("id"));
				try {
				  // Turns the name's characters back into bytes as ISO-8859-1 and decodes them
				  // with the platform charset (UTF-8 on Android), so UTF-8 bytes that were read as
				  // Latin-1, such as "Ã¼", become "ü".
				  sharedEditor.putString("wbgcprefUserName", new String(attributes.getValue("name").getBytes("ISO-8859-1")));
				} catch (UnsupportedEncodingException e) { e.printStackTrace(); }
				sharedEditor.commit();
        	}
        }
        else if (localName.equalsIgnoreCase("scoreUser")) {
        	if (status) {
				try {
					// Every scoreUser row is built with true as the last constructor argument.
					scores.add(new WBGCUser(new String(attributes.getValue("name").getBytes("ISO-8859-1")), attributes.getValue("score"), attributes.getValue("rank"),attributes.getValue("facebookId"),true));
				} catch (UnsupportedEncodingException e) { e.printStackTrace();}
        	}
        }
        else if (localName.equalsIgnoreCase("score")) {
        	if (status) {
				try {
					// The last argument is true only when pid equals the stored user id, compared
					// ignoring case; with no stored id, pid is compared to "0".
					if (attributes.getValue("pid").equalsIgnoreCase(sharedPref.getString("wbgcprefUserid", "0")))
						scores.add(new WBGCUser(new String(attributes.getValue("name").getBytes("ISO-8859-1")), attributes.getValue("score"), attributes.getValue("rank"),attributes.getValue("facebookId"),true));
					else
						scores.add(new WBGCUser(new String(attributes.getValue("name").getBytes("ISO-8859-1")), attributes.getValue("score"), attributes.getValue("rank"),attributes.getValue("facebookId"),false));
				} catch (UnsupportedEncodingException e) { e.printStackTrace();}
        	}
        }
     }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
    	
     }
    
    @Override
    public void characters(char[] ch, int start, int length)
      throws SAXException {
    	currentValue.append(ch, start, length);
    }

    // external entities in server responses are never resolved
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
    	// Registered with setEntityResolver in createParserObject; the empty reader makes each
    	// external reference expand to no text.
    	return new InputSource(new StringReader(""));
    }
    
    /////////////////////// get paresed data from class ///////////////////////
    
    public ArrayList<WBGCUser> getScores()
    { return scores; }
    
    public boolean isStatus() {
		return status;
	}
    public void setStatus(boolean status) {
		this.status = status;
	}
    
    /**
     * Called at the start of every request because each request shuts down the client's connection
     * manager in its finally block, so a client cannot be reused.
     */
    private void createParserObject() {
    	//init parser
		spf = SAXParserFactory.newInstance();
		try {
			sp = spf.newSAXParser();
			pa = new ParserAdapter(sp.getParser());
		} catch (ParserConfigurationException e) {	e.printStackTrace();
		} catch (SAXException e) { e.printStackTrace(); }
		pa.setContentHandler(this);
		pa.setEntityResolver(this);
		is = null;
	
		// prepare http parameters
		httpParameters = new BasicHttpParams();
	
		// Connect timeout is 3000 ms and read timeout 5000 ms; a timeout surfaces as an
		// IOException in the request method.
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	
		client = new DefaultHttpClient(httpParameters);
    }
    
	public void register(String face, String pname, String appID) {
		// Skips the network and reports success when a user id is stored and either this is a
		// guest request or a Facebook id is already stored. Example: stored id "42", Facebook id
		// "0", face "abc" goes to the server to attach the Facebook id.
		if (!sharedPref.getString("wbgcprefUserid", "0").equalsIgnoreCase("0")
		&& (face.length()==0 || !sharedPref.getString("wbgcprefFacebookid", "0").equalsIgnoreCase("0"))) 
		{ status =true;}
		else {
			createParserObject();
			//parameters for http post
			HttpPost httppost = new HttpPost(mContext.getString(R.string.wbgcLink)+"register2a.php");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    // Sends the stored id, "0" for a new player, so the server can link the registration
		    // to an existing player.
		    nameValuePairs.add(new BasicNameValuePair("playerID", sharedPref.getString("wbgcprefUserid", "0")));
		    nameValuePairs.add(new BasicNameValuePair("faceID", face));
		    if(pname==null) pname="";
		    nameValuePairs.add(new BasicNameValuePair("userName", pname));
		    nameValuePairs.add(new BasicNameValuePair("identityID", appID));
		    
	        try {
	        	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
				HttpResponse response = client.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
		        // Parsing sets status and, through a user element, stores the id and name returned
		        // by the server.
		        pa.parse(new InputSource(is));
		        // The Facebook id is stored only after a successful reply, so a later Facebook
		        // registration retries until then.
		        if(status && face.length()>0) {
		        	sharedEditor.putString("wbgcprefFacebookid", face);
		        	sharedEditor.commit();
		        }
			} catch (IOException e) {e.printStackTrace();
			} catch (SAXException e) { e.printStackTrace();
			} finally { client.getConnectionManager().shutdown(); }
		}
		
	}
	
	public void getScore(String discID, String per, String appID) {
		// Without a stored user id nothing is fetched, status becomes true and scores stays as it
		// is.
		if (!sharedPref.getString("wbgcprefUserid", "0").equalsIgnoreCase("0")) {
			createParserObject();
			//parameters for http post
			HttpPost httppost = new HttpPost(mContext.getString(R.string.wbgcLink)+"getScore2.php");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	
			nameValuePairs.add(new BasicNameValuePair("playerID", sharedPref.getString("wbgcprefUserid", "0")));
			nameValuePairs.add(new BasicNameValuePair("disciplineID", discID));
			nameValuePairs.add(new BasicNameValuePair("period", per));
		    nameValuePairs.add(new BasicNameValuePair("identityID", appID));
		    
		    try {
		    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
				HttpResponse response = client.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
				pa.parse(new InputSource(is));
			} catch (IOException e) {	e.printStackTrace();
			} catch (SAXException e) {e.printStackTrace();
			} finally { client.getConnectionManager().shutdown(); }
		}
		else
		{ status =true;}
		
	}
	
	public void submitScore(String discID, String score, boolean save, String appID, boolean withRank) {
		if (!sharedPref.getString("wbgcprefUserid", "0").equalsIgnoreCase("0")) {
            // Cleared so a rank from an earlier reply is never reported for this submit.
            currentRank = null;
			createParserObject();
			//parameters for http post
			String skripName = mContext.getString(R.string.wbgcLink);
            if(withRank)
                skripName+="submitAndGetRank.php";
            else
                skripName+="submit2.php";
			HttpPost httppost = new HttpPost(skripName);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	
			nameValuePairs.add(new BasicNameValuePair("playerID", sharedPref.getString("wbgcprefUserid", "0")));
			nameValuePairs.add(new BasicNameValuePair("disciplineID", discID));
			nameValuePairs.add(new BasicNameValuePair("score", score));
			nameValuePairs.add(new BasicNameValuePair("identityID", appID));
			// The save flag is sent as YES or NO.
			if (save)
				nameValuePairs.add(new BasicNameValuePair("save", "YES"));
			else nameValuePairs.add(new BasicNameValuePair("save", "NO"));
		    
		    try {
		    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
				HttpResponse response = client.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
				
				// IO or parse errors also record the score as failed, so EllaVia resends it before
				// its next fetch or submit.
				pa.parse(new InputSource(is));
				if(status) {
					//wenn score erfolgreich geschickt wurde, test ob es vorher schon mal einen fail war, dann entferne diesen aus der Fail Liste
					removeFailedScore(discID);
				}
				else {
					//wenn score nicht erfolgreich war, ersetze den alten fail 
					//oder hänge diesen neuen fail zur liste
					addScoreFailedToSubmit(discID,score,save);
				}
				
			} catch (IOException e) {	e.printStackTrace(); addScoreFailedToSubmit(discID,score,save);
			} catch (SAXException e) {e.printStackTrace(); addScoreFailedToSubmit(discID,score,save);
			} finally { client.getConnectionManager().shutdown(); }
		}
		else
		{ status =true;}
		
	}
	
	public void changeUserName(String userName) {
		if (!sharedPref.getString("wbgcprefUserid", "0").equalsIgnoreCase("0")) {
			createParserObject();
			//parameters for http post
			HttpPost httppost = new HttpPost(mContext.getString(R.string.wbgcLink)+"changeUsername2.php");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	
			nameValuePairs.add(new BasicNameValuePair("playerID", sharedPref.getString("wbgcprefUserid", "0")));
			nameValuePairs.add(new BasicNameValuePair("userName", userName));
		    
		    try {
		    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
				HttpResponse response = client.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
				
				// The stored name changes only if the reply holds a user element after a message
				// with status YES.
				pa.parse(new InputSource(is));
				
			} catch (IOException e) {	e.printStackTrace();
			} catch (SAXException e) {e.printStackTrace();
			} finally { client.getConnectionManager().shutdown(); }
		}
		else
		{ status =true;}
	}

    //entferne score der FAIL hof zur liste hinzugfuegt wurde
    private void removeFailedScore(String discId) {
        // Removes the first entry whose discipline matches, ignoring case, and saves the list;
        // nothing is written when no entry matches.
        ArrayList<WBGCFailScore> scoresFailList=listOfFailedScore();
        if (scoresFailList!=null) {
            for(int i=0; i<scoresFailList.size(); i++){
                if (scoresFailList.get(i).getDisciplineID().equalsIgnoreCase(discId)) {
                    scoresFailList.remove(i);
                    saveFailScoreListToPref(scoresFailList);
                    break;
                }
            }
        }
    }

	/**
	 * Keeps one entry per discipline: a new discipline is appended, and an existing entry's save
	 * flag is never changed.
	 */
	private void addScoreFailedToSubmit(String disciplineID, String score, boolean save) {
		ArrayList<WBGCFailScore> scoresFailList=listOfFailedScore();
		if (scoresFailList!=null) {
			boolean found=false;
			for (int i=0; i<scoresFailList.size(); i++) {
				if (scoresFailList.get(i).getDisciplineID().equalsIgnoreCase(disciplineID)) {
					found=true;
					// With save set, the new score replaces the stored one unconditionally.
					if(save) {
						scoresFailList.get(i).setScore(score);
						break;
					}

					try {
					    // Otherwise the higher integer wins: stored "120" and new "95" keep 120,
					    // while new "150" replaces it; if either value is not an integer, the
					    // stored score stays.
					    int prevScore = Integer.valueOf(scoresFailList.get(i).getScore());
						if (prevScore < Integer.valueOf(score).intValue())
							scoresFailList.get(i).setScore(score);
					}
					catch(NumberFormatException e) {
                    }
                    break;//ends "for"
				}
			}
			if (!found)
				scoresFailList.add(new WBGCFailScore(disciplineID,score,save));
		}
		else {
			// Nothing stored yet, so the list starts with this single entry.
			WBGCFailScore scoreFail = new WBGCFailScore(disciplineID,score,save);
			scoresFailList=new ArrayList<WBGCFailScore>();
			scoresFailList.add(scoreFail);
		}
		// The list is written back even when nothing changed.
		saveFailScoreListToPref(scoresFailList);
	}

	private void saveFailScoreListToPref(List<WBGCFailScore> scoresFailList) {
		//store FailScoreList
		Gson gson = new Gson();
		// Stored as Gson JSON under "wbgcprefScoreFail"; commit writes synchronously, and both
		// listOfFailedScore copies read that key.
		sharedEditor.putString("wbgcprefScoreFail", gson.toJson(scoresFailList)).commit();
	}

	private ArrayList<WBGCFailScore> listOfFailedScore() {
		ArrayList<WBGCFailScore> scoresFailList=null;
		//read stored scores that failed to submit, if any
		String json = sharedPref.getString("wbgcprefScoreFail", null);
		Gson gson = new Gson();
		if (json!=null) {
			Type type = new TypeToken<List<WBGCFailScore>>() {}.getType();
			scoresFailList=gson.fromJson(json, type);
		}
		return scoresFailList;
	}
	
	/**
	 * Null until a submit reply's message element carries a rank.
	 */
	public String getCurrentRank() {
        return currentRank;
    }

}
