/*
 * Holds one order row as public fields with no behavior; Database.getOrder overwrites a single
 * shared instance on each call, so a caller keeping a returned Order sees it change when the next
 * order is read.
 */
import java.math.BigDecimal;
import java.sql.Timestamp;

public class Order {
	
	public int id;
	public int account;
	public Timestamp timePlaced;
	public String symbol;
	public String action;
	public long quantity;
	public String type;
	public BigDecimal targetPrice;		//target price for calculations (range)
	
	public BigDecimal stopPrice;		//stops ; map for both price and range
	public BigDecimal limitPrice;		//limited ; map for both price and range
	
	public BigDecimal trail;
	public String duration;
	public byte notify;
	
	public Order() {
		id = 0;
		account = 0;
		timePlaced = null;
		symbol = null;
		action = null;
		quantity = 0;
		type = null;
		targetPrice = null;
		duration = null;
		notify = 0;
	}
	
	/**
	 * Leaves stopPrice, limitPrice and trail at their default null; callers must assign those
	 * fields directly after construction.
	 */
	public Order(int id,int account,Timestamp timePlaced,String symbol,String action,long quantity,String type,BigDecimal targetPrice,String duration,byte notify) {
	   this.id = id;
	   this.account = account;
	   this.timePlaced = timePlaced;
	   this.symbol = symbol;
	   this.action = action;
	   this.quantity = quantity;
	   this.type = type;
	   this.targetPrice = targetPrice;
	   this.duration = duration;
	   this.notify = notify;
	}
}
