import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Wraps one JDBC connection to a local MySQL schema. The orders result set is kept between calls,
 * so readOrders must run before getSymbols or getOrder.
 */
public class Database {
	
	private boolean debug = true;	//enable/disable debugging
	
	private Connection connection = null;
	private ResultSet orders = null;
	
	/**
	 * getOrder refills this one object on every call, so an Order it returned changes on the next
	 * call. Copy the fields to keep them.
	 */
	public Order currentOrder = new Order();
	
	public Database() {
		
	}
	
	/**
	 * connect throws RuntimeException on failure. Every other method here logs SQL errors and
	 * returns a default value instead.
	 */
	public Database(String name, String user, String pass) {
		connect(name,user,pass);
	}

	/** connect(String name,String user,String pass)
	 *  -- name : database schema
	 *  -- user : database username
	 *  -- pass : database password
	 */
	public void connect(String name,String user,String pass) {
		debug("Connecting to database \""+name+"\"...");
		try {
			// Loading the driver class registers it with DriverManager before the connection is
			// requested.
			Class.forName("com.mysql.jdbc.Driver");
			connection = DriverManager.getConnection("jdbc:mysql://localhost/"+name,user,pass);
		} catch(ClassNotFoundException cnfe) {
			debug("\nClassNotFoundException: "+cnfe.getMessage()+"\n");
			throw new RuntimeException(cnfe);
		} catch(SQLException sqle) {
			debug("\nSQLException: "+sqle.getMessage()+" [ERROR CODE:"+sqle.getErrorCode()+"]\n");
			throw new RuntimeException(sqle);
		}
		debug("Connected!");
	}
	
	/** readOrders()
	 *  -- read orders cached to resultset 
	 */
	public void readOrders() {
		debug("Reading orders from table...");
		try {
			Statement stmt = connection.createStatement();
			// Orders come back oldest first by time_placed. If the query fails, orders keeps
			// whatever it held before.
			orders = stmt.executeQuery("SELECT * FROM orders ORDER BY time_placed");
		} catch(SQLException sqle) {
			debug("\nSQLException: "+sqle.getMessage()+" [ERROR CODE:"+sqle.getErrorCode()+"]\n");
		}
		debug("Finished reading orders.");
	}
	
	/** getSymbols()
	 *  @return : string of symbols from orders table (seperated by plus signs)
	 */
	public String getSymbols() {
		debug("Getting list of stock symbols for orders...");
		String result = "";
		try {
			while (orders.next()) {
				//only add symbols that are not already in the string
				if (("+"+result+"+").indexOf("+"+orders.getString("symbol")+"+") < 0) {
					// This is a reference comparison. result stays the "" literal until the first
					// symbol is appended, so only later symbols get a '+' in front.
					if (result != "") {
						result = result+"+";
					}
					result = result+orders.getString("symbol");
				}
			}
			// Rewinds the cursor so the next getOrder starts again at the first order.
			orders.beforeFirst();
		} catch(SQLException sqle) {
			debug("\nSQLException: "+sqle.getMessage()+" [ERROR CODE:"+sqle.getErrorCode()+"]\n");
		}
		debug("Returned: "+result);
		return result;
	}
		
	/** getOrder()
	 *  @return : Order Object of next order in resultset
	 */
	public Order getOrder() {
		debug("Getting next order data...");
		try {
			// Advances the shared cursor. null is returned both when the rows run out and when a
			// SQL error occurs.
			if (orders.next()) {
				currentOrder.id = orders.getInt("id");
				currentOrder.account = orders.getInt("account_id");
				currentOrder.timePlaced = orders.getTimestamp("time_placed");
				currentOrder.symbol = orders.getString("symbol");
				currentOrder.action = orders.getString("action");
				currentOrder.quantity = orders.getLong("quantity");
				currentOrder.type = orders.getString("type");
				currentOrder.stopPrice = orders.getBigDecimal("stop_price");
				currentOrder.limitPrice = orders.getBigDecimal("limit_price");
				currentOrder.trail = orders.getBigDecimal("trail");
				currentOrder.duration = orders.getString("duration");
				currentOrder.notify = orders.getByte("notify");
				debug("Returned: Order("+
						currentOrder.id+","+
						currentOrder.account+","+
						currentOrder.timePlaced+","+
						currentOrder.symbol+","+
						currentOrder.action+","+
						currentOrder.quantity+","+
						currentOrder.type+","+
						currentOrder.stopPrice+","+
						currentOrder.limitPrice+","+
						currentOrder.trail+","+
						currentOrder.duration+","+
						currentOrder.notify+")");
				return currentOrder;
			} else {
				debug("No more orders.");
			}
		} catch(SQLException sqle) {
			debug("\nSQLException: "+sqle.getMessage()+" [ERROR CODE:"+sqle.getErrorCode()+"]\n");
			debug("Returned: NULL");
		}
		return null;
	}
	
	/** getUserCash(int user_id)
	 *  -- user_id : table id of the user
	 *  @return : Big Decimal of user's current cash balance
	 */
	public BigDecimal getUserCash(int user_id) {
		debug("Getting "+user_id+"'s cash amount...");
		// A missing account or a failed query returns 0, which looks the same as an empty balance.
		BigDecimal currentUserCash = new BigDecimal(0);
		try {
			PreparedStatement ps = connection.prepareStatement("SELECT cash FROM accounts WHERE id=?");
			ps.setInt(1,user_id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				currentUserCash = rs.getBigDecimal(1);
				debug("Returned: $"+currentUserCash);
			} else {
				debug("NO RECORD FOUND!");
				debug("Returned: ZERO");
			}
		} catch(SQLException sqle) {
			debug("\nSQLException: "+sqle.getMessage()+" [ERROR CODE:"+sqle.getErrorCode()+"]\n");
			debug("Returned: ZERO");
		}
		return currentUserCash;
	}
	
	/** setUserCash(int user_id, BigDecimal cash)
	 *  -- user_id : table id of the user
	 *  -- cash : user's new cash value
	 */
	public void setUserCash(int user_id, BigDecimal cash) {
		debug("Setting "+user_id+"'s cash to $"+cash+" ...");
		try {
			PreparedStatement ps = connection.prepareStatement("UPDATE accounts SET cash=? WHERE id=?");
			ps.setBigDecimal(1,cash);
			ps.setInt(2,user_id);
			// An unknown id updates no row, and nothing signals that.
			ps.executeUpdate();
			debug("Finished setting cash.");
		} catch(SQLException sqle) {
			debug("\nSQLException: "+sqle.getMessage()+" [ERROR CODE:"+sqle.getErrorCode()+"]\n");
		}
	}
	
	/** getPortfolioStock(int user_id, String symbol)
	 *  -- user_id : table id of the user
	 *  -- symbol : stock symbol to get amount of shares held
	 *  @return : long of user's amount of shared held (or 0 if none were found)
	 */
	public long getPortfolioStock(int user_id, String symbol) {
		debug("Checking "+user_id+"'s portfolio for "+symbol+" ...");
		long stockAmount = 0;
		try {
			PreparedStatement ps = connection.prepareStatement("SELECT quantity FROM portfolio WHERE account_id=? AND symbol=?");
			ps.setInt(1,user_id);
			ps.setString(2,symbol);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				stockAmount = rs.getLong("quantity");
				debug("Returned: "+stockAmount);
			} else {
				debug("NO RECORD FOUND!");
				debug("Returned: ZERO");
			}
		} catch(SQLException sqle) {
			debug("\nSQLException: "+sqle.getMessage()+" [ERROR CODE:"+sqle.getErrorCode()+"]\n");
			debug("Returned: ZERO");
		}
		return stockAmount;
	}
		
	/** getUserEmail(int user_id)
	 *  -- user_id : table id of the user
	 *  @return : string of user's email
	 */
	public String getUserEmail(int user_id) {
		debug("Getting "+user_id+"'s email address...");
		// The empty string comes back when no account row exists or the query fails. Phone and
		// carrier lookups below work the same way.
		String currentUserEmail = "";
		try {
			PreparedStatement ps = connection.prepareStatement("SELECT email FROM accounts WHERE id=?");
			ps.setInt(1,user_id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				currentUserEmail = rs.getString(1);
				debug("Returned: "+currentUserEmail);
			} else {
				debug("NO RECORD FOUND!");
				debug("Returned: NULL");
			}
		} catch(SQLException sqle) {
			debug("\nSQLException: "+sqle.getMessage()+" [ERROR CODE:"+sqle.getErrorCode()+"]\n");
			debug("Returned: NULL");
		}
		return currentUserEmail;
	}
	
	/** getUserPhone(int user_id)
	 *  -- user_id : table id of the user
	 *  @return : string of user's phone number
	 */
	public String getUserPhone(int user_id) {
		debug("Getting "+user_id+"'s phone number...");
		String currentUserPhone = "";
		try {
			PreparedStatement ps = connection.prepareStatement("SELECT phone FROM accounts WHERE id=?");
			ps.setInt(1,user_id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				currentUserPhone = rs.getString(1);
				debug("Returned: "+currentUserPhone);
			} else {
				debug("NO RECORD FOUND!");
				debug("Returned: NULL");
			}
		} catch(SQLException sqle) {
			debug("\nSQLException: "+sqle.getMessage()+" [ERROR CODE:"+sqle.getErrorCode()+"]\n");
			debug("Returned: NULL");
		}
		return currentUserPhone;
	}	
	
	/** getUserPhoneCarrier(int user_id)
	 *  -- user_id : table id of the user
	 *  @return : string of user's phone carrier
	 */
	public String getUserPhoneCarrier(int user_id) {
		debug("Getting "+user_id+"'s phone carrier...");
		String currentUserCarrier = "";
		try {
			PreparedStatement ps = connection.prepareStatement("SELECT carrier FROM accounts WHERE id=?");
			ps.setInt(1,user_id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				currentUserCarrier = rs.getString(1);
				debug("Returned: "+currentUserCarrier);
			} else {
				debug("NO RECORD FOUND!");
				debug("Returned: NULL");
			}
		} catch(SQLException sqle) {
			debug("\nSQLException: "+sqle.getMessage()+" [ERROR CODE:"+sqle.getErrorCode()+"]\n");
			debug("Returned: NULL");
		}
		return currentUserCarrier;
	}	
	
	/** getUserSMS(int user_id)
	 *  -- user_id : table id of the user
	 *  @return : string of user's sms address
	 */
	public String getUserSMS(int user_id) {
		debug("Getting "+user_id+"'s SMS address...");
		String currentUserSMS = "";
		try {
			PreparedStatement ps = connection.prepareStatement("SELECT gateway FROM carriers WHERE carrier=?");
			// The gateway is found through the account's carrier, so this method runs two more
			// queries against accounts.
			ps.setString(1,getUserPhoneCarrier(user_id));
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				// The SMS address is the phone number with the gateway string appended directly,
				// with no separator added.
				currentUserSMS = getUserPhone(user_id)+rs.getString(1);
				debug("Returned: "+currentUserSMS);
			} else {
				debug("NO RECORD FOUND!");
				debug("Returned: NULL");
			}
		} catch(SQLException sqle) {
			debug("\nSQLException: "+sqle.getMessage()+" [ERROR CODE:"+sqle.getErrorCode()+"]\n");
			debug("Returned: NULL");
		}
		return currentUserSMS;
	}	
	
	/** addHistory(...)
	 *  -- write details of completed transaction to history table
	 */
	public void addHistory(int account_id, Timestamp time_placed, String symbol, String action, long quantity, String type, BigDecimal stop_price, BigDecimal limit_price, BigDecimal trail, String duration, BigDecimal price, BigDecimal commission, BigDecimal total_price, BigDecimal current_cash) {
		debug("Writing to history table: "+account_id+","+time_placed+","+symbol+","+action+","+quantity+","+type+","+stop_price+","+limit_price+","+trail+","+duration+","+price+","+commission+","+total_price+","+current_cash+" ...");
		
		PreparedStatement ps;
		try {
			// The execution time comes from the JVM clock when the row is written, not from the
			// database.
			Timestamp time_executed = new Timestamp(System.currentTimeMillis());
			
			//add history record
			ps = connection.prepareStatement("INSERT INTO history (account_id,time_placed,symbol,action,quantity,type,stop_price,limit_price,trail,duration,price,commission,order_value,account_value,time_executed) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			ps.setInt(1,account_id);
			ps.setTimestamp(2, time_placed);
			ps.setString(3, symbol);
			ps.setString(4, action);
			ps.setLong(5, quantity);
			ps.setString(6, type);
			ps.setBigDecimal(7, stop_price);
			ps.setBigDecimal(8, limit_price);
			ps.setBigDecimal(9, trail);
			ps.setString(10, duration);
			ps.setBigDecimal(11, price);
			ps.setBigDecimal(12, commission);
			// The order_value column receives total_price, and account_value receives
			// current_cash.
			ps.setBigDecimal(13, total_price);
			
			ps.setBigDecimal(14, current_cash);
			ps.setTimestamp(15, time_executed);
			ps.executeUpdate();
			debug("Finished writing to history table.");
		} catch(SQLException sqle) {
			debug("\nSQLException: "+sqle.getMessage()+" [ERROR CODE:"+sqle.getErrorCode()+"]\n");
		}
	}
	
	/** addToPortfolio(...)
	 *  -- add a stock to the user's portfolio table
	 */
	public void addToPortfolio(int account_id, String symbol, long quantity, BigDecimal price) {
		debug("Adding to "+account_id+"'s portfolio: "+symbol+" "+quantity+" $"+price+" ...");
		
		try {
			//check if the stock already exists in the user's portfolio
			boolean result = false;
			debug("Checking if "+symbol+" is in portfolio");
			PreparedStatement ps = connection.prepareStatement("SELECT * FROM portfolio WHERE account_id=? AND symbol=?");
			ps.setInt(1,account_id);
			ps.setString(2, symbol);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				result = true;
			}
			
			if(result){
				//stock is in portfolio, so add to existing record and update calculated price
				debug("Stock exists, adding to current...");
				ps = connection.prepareStatement("SELECT quantity,price FROM portfolio WHERE account_id=? AND symbol=?");
				ps.setInt(1,account_id);
				ps.setString(2, symbol);
				ResultSet rs1 = ps.executeQuery();
				if (rs1.next()) {
					long new_quantity = rs1.getLong("quantity") + quantity;
					// Example: holding 10 at 20.00 and adding 30 at 24.00 gives (200 + 720) / 40 =
					// 23.00, with a new quantity of 40.
					BigDecimal new_total_price = weightedAverage(price,quantity,rs1.getBigDecimal("price"),rs1.getLong("quantity"));
					
					ps = connection.prepareStatement("UPDATE portfolio SET quantity=?,price=? WHERE account_id=? AND symbol=?");
					ps.setLong(1,new_quantity);
					ps.setBigDecimal(2,new_total_price);
					ps.setInt(3,account_id);
					ps.setString(4,symbol);
					ps.executeUpdate();
					debug("Finished adding. New values: "+symbol+" "+new_quantity+" $"+new_total_price);
				} else {
					debug("NO RECORD FOUND!");
				}
			} else {
				//stock is not in portfolio, so add new record
				debug("Stock does not exist, appending...");
				ps = connection.prepareStatement("INSERT INTO portfolio (account_id,symbol,quantity,price) VALUES(?,?,?,?)");
				ps.setInt(1,account_id);
				ps.setString(2,symbol);
				ps.setLong(3,quantity);
				ps.setBigDecimal(4,price);
				ps.executeUpdate();
				debug("Finished appending.");
			}
		} catch(SQLException sqle) {
			debug("\nSQLException: "+sqle.getMessage()+" [ERROR CODE:"+sqle.getErrorCode()+"]\n");
		}
	}
	
	/** removeFromPortfolio(...)
	 *  -- removes a specified quantity of a stock  
	 */
	public void removeFromPortfolio(int account_id, String symbol, long quantity) {
		debug("Removing from "+account_id+"'s portfolio: "+symbol+" "+quantity+" ...");
		try {
			//get current amount for symbol
			debug("Getting current amount of owned stock...");
			PreparedStatement ps = connection.prepareStatement("SELECT quantity FROM portfolio WHERE account_id=? AND symbol=?");
			ps.setInt(1,account_id);
			ps.setString(2,symbol);
			ResultSet rs = ps.executeQuery();
			// If no row exists, getLong throws SQLException. It is caught and logged, and nothing
			// is removed.
			rs.next();
			long currentQuantity = rs.getLong("quantity");
			
			//check if there are more stocks owned than sold
			if (currentQuantity > quantity) {
				debug("More shares owned ("+currentQuantity+") than sold ("+quantity+"). Updating quantity...");
				//there are more stocks owned than sold, so adjust quantity
				ps = connection.prepareStatement("UPDATE portfolio SET quantity=? WHERE account_id=? AND symbol=?");
				ps.setLong(1,currentQuantity - quantity);
				ps.setInt(2,account_id);
				ps.setString(3,symbol);
				ps.executeUpdate();
				debug("Finished updating stock quantity. New value: "+(currentQuantity - quantity));
			} else {
				debug("All shares sold. Removing stock...");
				//there are not more stocks owned than sold, so remove stock from portfolio 
				ps = connection.prepareStatement("DELETE FROM portfolio WHERE account_id=? AND symbol=?");
				ps.setInt(1,account_id);
				ps.setString(2,symbol);
				ps.executeUpdate();
				debug("Finished removing stock.");
			}
		} catch(SQLException sqle) {
			debug("\nSQLException: "+sqle.getMessage()+" [ERROR CODE:"+sqle.getErrorCode()+"]\n");
		}
	}
	
	/** deleteOrder(int order_id)
	 *  -- delete order with given order ID from orders table
	 */
	public void deleteOrder(int order_id) {
		debug("Deleting order: "+order_id+" ...");
		try {
			PreparedStatement ps = connection.prepareStatement("DELETE FROM orders WHERE id=?");
			ps.setInt(1,order_id);
			ps.executeUpdate();
			debug("Finished deleting order.");
		} catch(SQLException sqle) {
			debug("\nSQLException: "+sqle.getMessage()+" [ERROR CODE:"+sqle.getErrorCode()+"]\n");
		}
	}
	
	/** updateStopPrice(int order_id, BigDecimal stop_price)
	 *  -- updates order stop price with given ID
	 */
	public void updateStopPrice(int order_id, BigDecimal stop_price) {
		debug("Updating order stop price: "+order_id+" ...");
		try {
			PreparedStatement ps = connection.prepareStatement("UPDATE orders SET stop_price=? WHERE id=?");
			ps.setBigDecimal(1,stop_price);
			ps.setInt(2,order_id);
			ps.executeUpdate();
			debug("Finished updating order.");
		} catch(SQLException sqle) {
			debug("\nSQLException: "+sqle.getMessage()+" [ERROR CODE:"+sqle.getErrorCode()+"]\n");
		}
	}

	/** weightedAverage(BigDecimal new_price, long new_quantity, BigDecimal old_price, long old_quantity)
	 *  @return : weighted average of two values (inputs) 
	 */
	private BigDecimal weightedAverage(BigDecimal new_price, long new_quantity, BigDecimal old_price, long old_quantity) {
		//convert to BigDecimal for calculation
		BigDecimal new_amount = new BigDecimal(new_quantity);
		BigDecimal old_amount = new BigDecimal(old_quantity);
		// Result is rounded HALF_UP to two places: 1 at 10.00 and 2 at 10.01 gives 30.02 / 3 =
		// 10.0067, rounded to 10.01. A total quantity of 0 throws ArithmeticException.
		return ((new_price.multiply(new_amount)).add(old_price.multiply(old_amount))).divide(new_amount.add(old_amount),2,RoundingMode.HALF_UP);	//output rounded half up to two decimal places
	}
	
	/** debug(String in) 
	 *  -- output getting passed along to standard output if debugging mode is enabled
	 */
	private void debug(String in) {
		if (debug) {
			System.out.println(in);
		}
	}
}
