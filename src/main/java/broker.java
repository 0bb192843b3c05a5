import java.math.BigDecimal;

/**
 * Polls the open orders, checks each one against the market data and executes it when its
 * conditions are met.
 */
public class broker{
	
	public static boolean debug = true;

	public static void main(String[] args) throws InterruptedException{
		debug("STARTING!!!");

		//set up connections and vars
		double commission = 10;
		// The commission is applied only to sells, and the transaction fee only to buys.
		double transactionFee = 20;
		Database database = new Database();
		// The credentials come from the db.user and db.password system properties, with defaults
		// when they are not set.
		database.connect("thestockhop", System.getProperty("db.user", "root"), System.getProperty("db.password", ""));

		//this main loop should be run continuously
		while(true){

			//this sleep sets how often, in ms, the broker runs
			//right now it's set to 3 seconds
			debug("SLEEPING");
			// The sleep comes before the read, so the first pass runs 3 seconds after start.
			Thread.sleep(3000);

			//read in the orders from our database
			//store in a pretty array
			database.readOrders();
			String allSymbols = database.getSymbols();
			debug("Order Symbols: " + allSymbols);

			//get the market data for our open orders
			if(allSymbols!=""){
				CSVParser parser = new CSVParser(allSymbols);
				parser.Parse();

				//go through each order
				Order curOrder = database.getOrder();
				// getOrder hands out the loaded orders one at a time and returns null when none
				// are left.
				while(curOrder != null){

					//if the order wasn't placed in the last ten seconds, then evaluate
					if(System.currentTimeMillis() - curOrder.timePlaced.getTime() >= 10000){
						
						debug("Volume: " + parser.getVolume(curOrder.symbol));
						// An order is never filled for more shares than the market volume reported
						// for its symbol.
						if(curOrder.quantity <= parser.getVolume(curOrder.symbol)){

							//if it's a market order (that is, executed at the current stock price)
							if(curOrder.type.equals("Market")){
								debug(curOrder.type + " - " + curOrder.action);
								debug("Market Price: " + parser.getPrice(curOrder.symbol));
								if(curOrder.action.equals("Sell")) executeSell(database, curOrder, parser, commission, transactionFee);
								else executeBuy(database, curOrder, parser, commission, transactionFee);
							}

							//if it's a limit order (that is, buy at most, or sell, at least, X)
							if(curOrder.type.equals("Limit")){
								debug(curOrder.type + " - " + curOrder.action);
								if(curOrder.action.equals("Sell")){
									debug("Limit Price: " + curOrder.limitPrice + " <= Market Price: " + parser.getPrice(curOrder.symbol) + " ???");
									// compareTo ignores scale, so 50.0 and 50.00 compare equal. A
									// limit sell fills when the market is at or above the limit.
									if(curOrder.limitPrice.compareTo(new BigDecimal(parser.getPrice(curOrder.symbol))) <= 0){
										executeSell(database, curOrder, parser, commission, transactionFee);
									}else{
										debug("ORDER NOT EXECUTED"); 
									}
								}else{
									debug("Limit Price: " + curOrder.limitPrice + " >= Market Price: " + parser.getPrice(curOrder.symbol) + " ???");
									// A limit buy fills when the market is at or below the limit.
									if(curOrder.limitPrice.compareTo(new BigDecimal(parser.getPrice(curOrder.symbol))) >= 0){
										executeBuy(database, curOrder, parser, commission, transactionFee);
									}else{
										debug("ORDER NOT EXECUTED"); 
									}
								}
							}

							//if it's a stop order (execute once market price reaches/exceeds/falls below the stop price)
							if(curOrder.type.equals("Stop")){
								debug(curOrder.type + " - " + curOrder.action);
								if(curOrder.action.equals("Sell")){
									debug("Stop Price:  " + curOrder.stopPrice + " >= Market Price: " + parser.getPrice(curOrder.symbol) + " ???");
									// A stop sell triggers once the market falls to or below the
									// stop.
									if(curOrder.stopPrice.compareTo(new BigDecimal(parser.getPrice(curOrder.symbol))) >= 0){
										executeSell(database, curOrder, parser, commission, transactionFee);
									}else{
										debug("ORDER NOT EXECUTED"); 
	 								}
								}else{
									debug("Stop Price:  " + curOrder.stopPrice + " <= Market Price: " + parser.getPrice(curOrder.symbol) + " ???");
									// A stop buy triggers once the market rises to or above the
									// stop.
									if(curOrder.stopPrice.compareTo(new BigDecimal(parser.getPrice(curOrder.symbol))) <= 0){
										executeBuy(database, curOrder, parser, commission, transactionFee);
									}else{
										debug("ORDER NOT EXECUTED"); 
									}
								}
							}

							//if it's a stop/limit order (buy at most, or sell, at least, X, once market price reaches/exceeds/falls below Y)
							if(curOrder.type.equals("Stop-Limit")){
								debug(curOrder.type + " - " + curOrder.action);
								if(curOrder.action.equals("Sell")){
									debug("Stop Price: " + curOrder.stopPrice + " >= Market Price: " + parser.getPrice(curOrder.symbol) + " ???");
									debug("Limit Price: " + curOrder.limitPrice + " <= Market Price: " + parser.getPrice(curOrder.symbol) + " ???");
									// A stop-limit sell needs both conditions: limit <= market <=
									// stop. With stop 50 and limit 48, a market price of 49 sells,
									// but 47 does not.
									if(curOrder.stopPrice.compareTo(new BigDecimal(parser.getPrice(curOrder.symbol))) >= 0 &&
									curOrder.limitPrice.compareTo(new BigDecimal(parser.getPrice(curOrder.symbol))) <= 0){
										executeSell(database, curOrder, parser, commission, transactionFee);
									}else{
										debug("ORDER NOT EXECUTED"); 
 									}
								}else{
									debug("Stop Price: " + curOrder.stopPrice + " <= Market Price: " + parser.getPrice(curOrder.symbol) + " ???");
									debug("Limit Price: " + curOrder.limitPrice + " >= Market Price: " + parser.getPrice(curOrder.symbol) + " ???");
									// A stop-limit buy is the mirror case, stop <= market <=
									// limit, so it fills only inside that band.
									if(curOrder.stopPrice.compareTo(new BigDecimal(parser.getPrice(curOrder.symbol))) <= 0 &&
									curOrder.limitPrice.compareTo(new BigDecimal(parser.getPrice(curOrder.symbol))) >= 0){
										executeBuy(database, curOrder, parser, commission, transactionFee);
									}else{
										debug("ORDER NOT EXECUTED"); 
									}
								}
							}

							//if it's a trailing stop order (maintain a price trailing the market until market reverses by X)
							if(curOrder.type.equals("Trailing Stop")){
								debug(curOrder.type + " - " + curOrder.action);
								if(curOrder.action.equals("Sell")){
									debug("Stop Price: " + curOrder.stopPrice + " >= Market Price: " + parser.getPrice(curOrder.symbol) + " ???");
									if(curOrder.stopPrice.compareTo(new BigDecimal(parser.getPrice(curOrder.symbol))) >= 0){
										executeSell(database, curOrder, parser, commission, transactionFee);
									}else{
										debug("ORDER NOT EXECUTED"); 
										debug("Adjusting stop price if need be...");
										BigDecimal currentPrice = new BigDecimal(parser.getPrice(curOrder.symbol));
										// The trail is a fraction of the current price. With trail
										// 0.05 and price 100, the amount is 5.
										BigDecimal currentAmount = curOrder.trail.multiply(currentPrice);
										// The sell stop only ever moves up. With stop 90, 90 + 5 <
										// 100, so it is raised to 95. Only the database changes,
										// and the new stop is read on the next round.
										if(curOrder.stopPrice.add(currentAmount).compareTo(currentPrice) < 0){
											database.updateStopPrice(curOrder.id, currentPrice.subtract(currentAmount));
											debug("Stop price adjusted");
										}
									}
								}else{
									debug("Stop Price: " + curOrder.stopPrice + " <= Market Price: " + parser.getPrice(curOrder.symbol) + " ???");
									if(curOrder.stopPrice.compareTo(new BigDecimal(parser.getPrice(curOrder.symbol))) <= 0){
										executeBuy(database, curOrder, parser, commission, transactionFee);
									}else{
										debug("ORDER NOT EXECUTED"); 
										debug("Adjusting stop price if need be...");
										BigDecimal currentPrice = new BigDecimal(parser.getPrice(curOrder.symbol));
										BigDecimal currentAmount = curOrder.trail.multiply(currentPrice);
										// The buy stop only ever moves down. With stop 110, 110 -
										// 5 > 100, so it is lowered to 105.
										if(curOrder.stopPrice.subtract(currentAmount).compareTo(currentPrice) > 0){
											database.updateStopPrice(curOrder.id, currentPrice.add(currentAmount));
											debug("Stop price adjusted");
										}
									}
								}
							}
						}else{
							debug("ORDER NOT EXECUTED: not enough volume");
						}

					}else{
						debug("ORDER NOT EXECUTED: too soon");
					}
					curOrder = database.getOrder();
				}
			}
			debug("FINISHED THIS ROUND!!!");	
		}
	}//main

	public static void executeBuy(Database database, Order curOrder, CSVParser parser, double commission, double transactionFee){
		//first, check if buyer has the cash ordered, that is, quantity*stock_price plus the transaction fee
		BigDecimal price = new BigDecimal(parser.getPrice(curOrder.symbol));
		BigDecimal quantity = new BigDecimal(curOrder.quantity);
		BigDecimal accountCash = database.getUserCash(curOrder.account);
		// Cash must cover price * quantity plus the transaction fee. With price 25, quantity 10
		// and fee 20, at least 270 is needed.
		if(accountCash.compareTo(price.multiply(quantity).add(new BigDecimal(transactionFee))) >= 0){
			debug("EXECUTING...");

			//add the stock to the buyers's portfolio
			database.addToPortfolio(curOrder.account, curOrder.symbol, curOrder.quantity, price);

			//take money out of balance
			BigDecimal postCost = accountCash.subtract(price.multiply(quantity));
			postCost = postCost.subtract(new BigDecimal(transactionFee));
			// This must run before addHistory, because the history row reads the balance back as
			// the post-trade cash.
			database.setUserCash(curOrder.account, postCost);

			//add to historical database for account
			database.addHistory(curOrder.account, 
							   curOrder.timePlaced, 
							   curOrder.symbol, 
							   curOrder.action, 
							   curOrder.quantity, 
							   curOrder.type, 
							   curOrder.stopPrice, 
							   curOrder.limitPrice, 
							   curOrder.trail, 
							   curOrder.duration, 
							   price, 
							   new BigDecimal(transactionFee), 
							   price.multiply(quantity), 
							   database.getUserCash(curOrder.account));

			//delete the order from the open orders table
			database.deleteOrder(curOrder.id);

			//send a notification email to the user as well
			if(curOrder.notify > 0){
				String to = database.getUserEmail(curOrder.account);
				String text = "You have purchased " + curOrder.quantity + 
							  " shares of " + curOrder.symbol + 
							  " at $" + parser.getPrice(curOrder.symbol);
				Mail email = new Mail(to, text);
				email.send(); 

				// A text message is sent only when the account has a phone number on file.
				if(database.getUserPhone(curOrder.account) != null){
					SMS sms = new SMS(database.getUserSMS(curOrder.account), text);
					sms.send();
				}
			}

			debug("ORDER EXECUTED!!!");
		}else{
			debug("ORDER NOT EXECUTED: not enough cash");
		}
	}//executeBuy

	public static void executeSell(Database database, Order curOrder, CSVParser parser, double commission, double transactionFee){
		BigDecimal price = new BigDecimal(parser.getPrice(curOrder.symbol));  //(current) price of the stock
		BigDecimal quantity = new BigDecimal(curOrder.quantity);  //the amount of stock being traded
		BigDecimal accountCash = database.getUserCash(curOrder.account);

		//first, check if seller has the stock, that is, quantity
		if(database.getPortfolioStock(curOrder.account, curOrder.symbol) >= curOrder.quantity){
			debug("EXECUTING...");

			//remove the stock from the seller's portfolio
			database.removeFromPortfolio(curOrder.account, curOrder.symbol, curOrder.quantity);

			//add (new) cash to balance
			BigDecimal postSell = accountCash.add(price.multiply(quantity));
			// Sells charge the commission, not the transaction fee. With price 25 and quantity 10,
			// the balance rises by 250 - 10 = 240.
			postSell = postSell.subtract(new BigDecimal(commission));
			database.setUserCash(curOrder.account, postSell);

			//add to historical database for account
			database.addHistory(curOrder.account, 
							   curOrder.timePlaced, 
							   curOrder.symbol, 
							   curOrder.action, 
							   curOrder.quantity, 
							   curOrder.type, 
							   curOrder.stopPrice, 
							   curOrder.limitPrice, 
							   curOrder.trail, 
							   curOrder.duration, 
							   price, 
							   new BigDecimal(commission), 
							   price.multiply(quantity), 
							   database.getUserCash(curOrder.account));

			//delete the order from the open orders table
			database.deleteOrder(curOrder.id);

			//send a notification email to the user as well
			if(curOrder.notify > 0){
				String to = database.getUserEmail(curOrder.account);
				String text = "You have sold " + curOrder.quantity + 
							  " shares of " + curOrder.symbol + 
							  " at $" + parser.getPrice(curOrder.symbol);
				Mail email = new Mail(to, text);
				email.send();

				if(database.getUserPhone(curOrder.account) != null){
					SMS sms = new SMS(database.getUserSMS(curOrder.account), text);
					sms.send();
				}

			}
			debug("ORDER EXECUTED!!!");
		}else{
			debug("ORDER NOT EXECUTED: not enough cash");
		}
	}//executeSell

	/**
	 * Prints only while the static debug flag is true, and the flag starts out true.
	 */
	public static void debug(String message){
		if(debug) System.out.println(message);
	}
 }
