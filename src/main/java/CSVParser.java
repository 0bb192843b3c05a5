import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

/**
 * Holds quote rows fetched for the symbols in stock. getPrice and getVolume only see rows loaded
 * by the last Parse call.
 */
public class CSVParser {
	//Stock would be the stock symbol we will ask Yahoo for google is GOOG
	String stock;
	//URL and connection to get our String CVS Data
	URL url = null;
	URLConnection urlConn = null;
	//Input Reader to read the connection data
	InputStreamReader inStream = null;
	//Buffer to hold current lines
	BufferedReader buff = null; 
	//String Holding the current line of stock data while parsing
	String csvString;
	//Main Array to Hold all the data
	String [][]strarr;
	int numStocks = 0;
	public CSVParser(){
		
	}
	public CSVParser(String stock){
		this.stock = stock;
	}
	public void test(){
		System.out.println("aa");
	}
	//Functiont to get the price for a particular stock symbol once we have already parsed
	public double getPrice(String symbol) {
		// -5 means the symbol was not among the parsed rows or its field was not a number. If
		// several rows match, the last one that parses wins.
		double price = -5;
		// Before any Parse numStocks is 0, so strarr is never touched and -5 comes back.
		for(int i = 0;i<numStocks;i++){
			if(strarr[i][0].toUpperCase().equals(symbol.toUpperCase())) {
				try {
					price = Double.parseDouble(strarr[i][1]);
				} catch(NumberFormatException e) {
					//a placeholder such as N/A: keep the not-found value
				}
			}
		}
		return price;
	}
	//Functiont to get the volume for a particular stock symbol once we have already parsed
	public double getVolume(String symbol) {
		double volume = -5;
		for(int i = 0;i<numStocks;i++){
			if(strarr[i][0].toUpperCase().equals(symbol.toUpperCase())) {
				try {
					volume = Double.parseDouble(strarr[i][2]);
				} catch(NumberFormatException e) {
					//a placeholder such as N/A: keep the not-found value
				}
			}
		}
		return volume;
	}
	//Must call this method to parse the data
	public void Parse(){
        
        try {
            // Allocate and open a connection to the URL
        	//Data Dump is in the URL we send in a format of the stocks seperated by + 
        	//For example &s=GOOG is one stock &s=GOOG+AAPL is two stocks. 
        	//&f=sl1v means we list the SYMBOL / last trade / volume
            url = new URL("http://finance.yahoo.com/d/quotes.csv?s="+stock+"&f=sl1v&e=.csv");
            urlConn = url.openConnection();

            // Read the response line by line
            inStream = new InputStreamReader(urlConn.getInputStream());
            BufferedReader in = new BufferedReader(inStream);
            // Room for at most 1000 rows. Resetting numStocks makes a second Parse replace the
            // earlier rows rather than add to them.
            strarr = new String[1000][3];
            numStocks = 0;
            while ((csvString = in.readLine()) != null) {
            	//Output for debug to see the pattern
            	System.out.println(csvString);
            	String symbol;
            	String price;
                String volume;
                //split the line into its comma separated fields
                StringTokenizer st = new StringTokenizer(csvString,",");
                
                // Each line needs at least three comma-separated fields, or nextToken throws
                // NoSuchElementException, which is not caught here.
                symbol = st.nextToken();
                price = st.nextToken();
                volume = st.nextToken();
                
                int i = 0;
                //strip the surrounding quotes from the symbol
                symbol = symbol.substring(1,symbol.length()-1);
                strarr[numStocks][i++] = symbol;
                strarr[numStocks][i++] = price;
                strarr[numStocks][i++] = volume;
                
                numStocks++;	
                System.out.println("@@@@ " +   strarr[numStocks-1][0] + 
                		"|" + symbol + "|" + strarr[numStocks-1][1] 
                		+ "|" + strarr[numStocks-1][2]);
                System.out.println("Symbol: " + symbol + 
                		" Last price: " + price + " volume: " + volume);
        }
        } catch (MalformedURLException e) {
            System.out.println("\nPlease check the spelling of the URL:"
                    + e.toString() + "\n");
        } catch (IOException e) {
            System.out.println("\nCan't read from the Internet: "
                    + e.toString() + "\n");
        } finally {

            // inStream is still null if the URL or connection failed. The resulting exception is
            // caught and printed, not thrown.
            try{
                inStream.close();    
            }catch(Exception e){
                e.printStackTrace();    
            }
	}
}
}
