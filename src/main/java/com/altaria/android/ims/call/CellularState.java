package com.altaria.android.ims.call;

/**
 * Groups of integer call metrics. Most accessors are not implemented and throw;
 * a few report -1 as "no value".
 */

public class CellularState {

	/**
	 * The trailing semicolon is an empty declaration inside the class body and changes nothing.
	 * EmptyConfig declares no fields or methods, so any two instances behave identically. As a
	 * non-static inner class it can only be created through an existing outer object, as in
	 * state.new EmptyConfig().
	 */
	public class EmptyConfig{};

	/**
	 * Always throws NullPointerException, like every group getter in CellularState. No AudioStats
	 * instance is ever obtained from the outer object this way, so code that needs one must
	 * construct it directly.
	 */
	public AudioStats getAudioStats()
	{
		// In Java, throw null raises a NullPointerException with no message at this point, so a
		// caller gets an exception rather than a null return. Every getter below that contains
		// this statement behaves the same way.
		throw null;
	}

	/**
	 * Would return the 140-getter CallTimers group, but throws NullPointerException on every call.
	 */
	public CallTimers getCallTimers()
	{
		throw null;
	}

	/**
	 * Would return the one-getter DeviceInfo group, but throws NullPointerException on every call.
	 */
	public DeviceInfo getDeviceInfo()
	{
		throw null;
	}

	/**
	 * Would return the 50-getter CallCounters group, but throws NullPointerException on every
	 * call.
	 */
	public CallCounters getCallCounters()
	{
		throw null;
	}

	/**
	 * Would return the 225-getter ErrorCodes group, but throws NullPointerException on every call.
	 */
	public ErrorCodes getErrorCodes()
	{
		throw null;
	}

	/**
	 * Would return the 44-getter QualityCounters group, but throws NullPointerException on every
	 * call.
	 */
	public QualityCounters getQualityCounters()
	{
		throw null;
	}

	/**
	 * Would return the one-getter RegistrationInfo group, but throws NullPointerException on every
	 * call.
	 */
	public RegistrationInfo getRegistrationInfo()
	{
		throw null;
	}

	/**
	 * Would return the six-getter VideoStats group, but throws NullPointerException on every call.
	 */
	public VideoStats getVideoStats()
	{
		throw null;
	}

	/**
	 * Would return the 717-getter MediaStats group, but throws NullPointerException on every call.
	 */
	public MediaStats getMediaStats()
	{
		throw null;
	}

	/**
	 * Would return the member-less EmptyConfig, but throws NullPointerException on every call. The
	 * result could carry no data in any case.
	 */
	public EmptyConfig getEmptyConfig()
	{
		throw null;
	}

	/**
	 * Would return the one-getter SessionInfo group, but throws NullPointerException on every
	 * call.
	 */
	public SessionInfo getSessionInfo()
	{
		throw null;
	}

	/**
	 * Would return the 24-getter NetworkStats group, but throws NullPointerException on every
	 * call. Its five -1 getters can only be reached through a directly constructed instance.
	 */
	public NetworkStats getNetworkStats()
	{
		throw null;
	}

	/**
	 * Non-static inner class: creating one requires an enclosing CellularState, for example
	 * state.new CallTimers(). It has 140 getters, getValue1 through getValue140, numbered without
	 * gaps. Every one of them throws NullPointerException, so no CallTimers value can be read.
	 */
	public class CallTimers
	{

		/**
		 * Neither CellularState nor any of its groups declares a field. No getter in this file can
		 * depend on which instance it is called on, or on call order. Calling one twice gives the
		 * same outcome both times.
		 */
		public int getValue1()
		{
			throw null;
		}

		public int getValue2()
		{
			throw null;
		}

		public int getValue3()
		{
			throw null;
		}

		public int getValue4()
		{
			throw null;
		}

		public int getValue5()
		{
			throw null;
		}

		public int getValue6()
		{
			throw null;
		}

		public int getValue7()
		{
			throw null;
		}

		public int getValue8()
		{
			throw null;
		}

		public int getValue9()
		{
			throw null;
		}

		public int getValue10()
		{
			throw null;
		}

		public int getValue11()
		{
			throw null;
		}

		public int getValue12()
		{
			throw null;
		}

		public int getValue13()
		{
			throw null;
		}

		public int getValue14()
		{
			throw null;
		}

		public int getValue15()
		{
			throw null;
		}

		public int getValue16()
		{
			throw null;
		}

		public int getValue17()
		{
			throw null;
		}

		public int getValue18()
		{
			throw null;
		}

		public int getValue19()
		{
			throw null;
		}

		public int getValue20()
		{
			throw null;
		}

		public int getValue21()
		{
			throw null;
		}

		public int getValue22()
		{
			throw null;
		}

		public int getValue23()
		{
			throw null;
		}

		public int getValue24()
		{
			throw null;
		}

		public int getValue25()
		{
			throw null;
		}

		public int getValue26()
		{
			throw null;
		}

		public int getValue27()
		{
			throw null;
		}

		public int getValue28()
		{
			throw null;
		}

		public int getValue29()
		{
			throw null;
		}

		public int getValue30()
		{
			throw null;
		}

		public int getValue31()
		{
			throw null;
		}

		public int getValue32()
		{
			throw null;
		}

		public int getValue33()
		{
			throw null;
		}

		public int getValue34()
		{
			throw null;
		}

		public int getValue35()
		{
			throw null;
		}

		public int getValue36()
		{
			throw null;
		}

		public int getValue37()
		{
			throw null;
		}

		public int getValue38()
		{
			throw null;
		}

		public int getValue39()
		{
			throw null;
		}

		public int getValue40()
		{
			throw null;
		}

		public int getValue41()
		{
			throw null;
		}

		public int getValue42()
		{
			throw null;
		}

		public int getValue43()
		{
			throw null;
		}

		public int getValue44()
		{
			throw null;
		}

		public int getValue45()
		{
			throw null;
		}

		public int getValue46()
		{
			throw null;
		}

		public int getValue47()
		{
			throw null;
		}

		public int getValue48()
		{
			throw null;
		}

		public int getValue49()
		{
			throw null;
		}

		public int getValue50()
		{
			throw null;
		}

		public int getValue51()
		{
			throw null;
		}

		public int getValue52()
		{
			throw null;
		}

		public int getValue53()
		{
			throw null;
		}

		public int getValue54()
		{
			throw null;
		}

		public int getValue55()
		{
			throw null;
		}

		public int getValue56()
		{
			throw null;
		}

		public int getValue57()
		{
			throw null;
		}

		public int getValue58()
		{
			throw null;
		}

		public int getValue59()
		{
			throw null;
		}

		public int getValue60()
		{
			throw null;
		}

		public int getValue61()
		{
			throw null;
		}

		public int getValue62()
		{
			throw null;
		}

		public int getValue63()
		{
			throw null;
		}

		public int getValue64()
		{
			throw null;
		}

		public int getValue65()
		{
			throw null;
		}

		public int getValue66()
		{
			throw null;
		}

		public int getValue67()
		{
			throw null;
		}

		public int getValue68()
		{
			throw null;
		}

		public int getValue69()
		{
			throw null;
		}

		public int getValue70()
		{
			throw null;
		}

		public int getValue71()
		{
			throw null;
		}

		public int getValue72()
		{
			throw null;
		}

		public int getValue73()
		{
			throw null;
		}

		public int getValue74()
		{
			throw null;
		}

		public int getValue75()
		{
			throw null;
		}

		public int getValue76()
		{
			throw null;
		}

		public int getValue77()
		{
			throw null;
		}

		public int getValue78()
		{
			throw null;
		}

		public int getValue79()
		{
			throw null;
		}

		public int getValue80()
		{
			throw null;
		}

		public int getValue81()
		{
			throw null;
		}

		public int getValue82()
		{
			throw null;
		}

		public int getValue83()
		{
			throw null;
		}

		public int getValue84()
		{
			throw null;
		}

		public int getValue85()
		{
			throw null;
		}

		public int getValue86()
		{
			throw null;
		}

		public int getValue87()
		{
			throw null;
		}

		public int getValue88()
		{
			throw null;
		}

		public int getValue89()
		{
			throw null;
		}

		public int getValue90()
		{
			throw null;
		}

		public int getValue91()
		{
			throw null;
		}

		public int getValue92()
		{
			throw null;
		}

		public int getValue93()
		{
			throw null;
		}

		public int getValue94()
		{
			throw null;
		}

		public int getValue95()
		{
			throw null;
		}

		public int getValue96()
		{
			throw null;
		}

		public int getValue97()
		{
			throw null;
		}

		public int getValue98()
		{
			throw null;
		}

		public int getValue99()
		{
			throw null;
		}

		public int getValue100()
		{
			throw null;
		}

		public int getValue101()
		{
			throw null;
		}

		public int getValue102()
		{
			throw null;
		}

		public int getValue103()
		{
			throw null;
		}

		public int getValue104()
		{
			throw null;
		}

		public int getValue105()
		{
			throw null;
		}

		public int getValue106()
		{
			throw null;
		}

		public int getValue107()
		{
			throw null;
		}

		public int getValue108()
		{
			throw null;
		}

		public int getValue109()
		{
			throw null;
		}

		public int getValue110()
		{
			throw null;
		}

		public int getValue111()
		{
			throw null;
		}

		public int getValue112()
		{
			throw null;
		}

		public int getValue113()
		{
			throw null;
		}

		public int getValue114()
		{
			throw null;
		}

		public int getValue115()
		{
			throw null;
		}

		public int getValue116()
		{
			throw null;
		}

		public int getValue117()
		{
			throw null;
		}

		public int getValue118()
		{
			throw null;
		}

		public int getValue119()
		{
			throw null;
		}

		public int getValue120()
		{
			throw null;
		}

		public int getValue121()
		{
			throw null;
		}

		public int getValue122()
		{
			throw null;
		}

		public int getValue123()
		{
			throw null;
		}

		public int getValue124()
		{
			throw null;
		}

		public int getValue125()
		{
			throw null;
		}

		public int getValue126()
		{
			throw null;
		}

		public int getValue127()
		{
			throw null;
		}

		public int getValue128()
		{
			throw null;
		}

		public int getValue129()
		{
			throw null;
		}

		public int getValue130()
		{
			throw null;
		}

		public int getValue131()
		{
			throw null;
		}

		public int getValue132()
		{
			throw null;
		}

		public int getValue133()
		{
			throw null;
		}

		public int getValue134()
		{
			throw null;
		}

		public int getValue135()
		{
			throw null;
		}

		public int getValue136()
		{
			throw null;
		}

		public int getValue137()
		{
			throw null;
		}

		public int getValue138()
		{
			throw null;
		}

		public int getValue139()
		{
			throw null;
		}

		public int getValue140()
		{
			throw null;
		}
	}


	/**
	 * NetworkStats has 24 getters. getValue1 through getValue19 throw NullPointerException, and
	 * getValue20 through getValue24 return -1. The split is contiguous, so any index of 20 or
	 * above is callable.
	 */
	public class NetworkStats
	{

		public int getValue1()
		{
			throw null;
		}

		public int getValue2()
		{
			throw null;
		}

		public int getValue3()
		{
			throw null;
		}

		public int getValue4()
		{
			throw null;
		}

		public int getValue5()
		{
			throw null;
		}

		public int getValue6()
		{
			throw null;
		}

		public int getValue7()
		{
			throw null;
		}

		public int getValue8()
		{
			throw null;
		}

		public int getValue9()
		{
			throw null;
		}

		public int getValue10()
		{
			throw null;
		}

		public int getValue11()
		{
			throw null;
		}

		public int getValue12()
		{
			throw null;
		}

		public int getValue13()
		{
			throw null;
		}

		public int getValue14()
		{
			throw null;
		}

		public int getValue15()
		{
			throw null;
		}

		public int getValue16()
		{
			throw null;
		}

		public int getValue17()
		{
			throw null;
		}

		public int getValue18()
		{
			throw null;
		}

		public int getValue19()
		{
			throw null;
		}

		/**
		 * Returns the constant -1 instead of throwing, and so do getValue21 through getValue24.
		 * The class comment calls -1 "no value". An int cannot be null, so this sentinel is the
		 * only way these getters report absence. Callers should test for it before using the
		 * result as a count or measurement.
		 */
		public int getValue20()
		{
			return -1;
		}

		public int getValue21()
		{
			return -1;
		}

		public int getValue22()
		{
			return -1;
		}

		public int getValue23()
		{
			return -1;
		}

		public int getValue24()
		{
			return -1;
		}
	}


	/**
	 * AudioStats has three getters, all throwing NullPointerException. It is the only group that
	 * spells out its constructor. Like the others it is a non-static inner class, so construction
	 * still needs an enclosing CellularState.
	 */
	public class AudioStats
	{
		/**
		 * This explicit no-argument constructor does nothing beyond what the implicit one would
		 * do. The semicolon after its body is an empty member declaration: Java permits it and it
		 * has no effect.
		 */
		public AudioStats(){};


		public int getValue1()
		{
			throw null;
		}

		public int getValue2()
		{
			throw null;
		}

		public int getValue3()
		{
			throw null;
		}
	}

	/**
	 * DeviceInfo has a single getter, and it throws NullPointerException.
	 */
	public class DeviceInfo
	{
		public int getValue1()
		{
			throw null;
		}
	}

	/**
	 * RegistrationInfo has a single getter, and it throws NullPointerException.
	 */
	public class RegistrationInfo
	{

		public int getValue1()
		{
			throw null;
		}
	}

	/**
	 * The largest group, with getValue1 through getValue717 and no gaps. Exactly 15 of them return
	 * -1: indices 14, 28, 181, 195, 253, 275, 288, 374, 535, 549, 661, 675, 689, 703 and 717. All
	 * the others throw NullPointerException. Code iterating over this group must know the index
	 * before calling, because a wrong index ends in an exception rather than a sentinel.
	 */
	public class MediaStats
	{

		public int getValue1()
		{
			throw null;
		}

		public int getValue2()
		{
			throw null;
		}

		public int getValue3()
		{
			throw null;
		}

		public int getValue4()
		{
			throw null;
		}

		public int getValue5()
		{
			throw null;
		}

		public int getValue6()
		{
			throw null;
		}

		public int getValue7()
		{
			throw null;
		}

		public int getValue8()
		{
			throw null;
		}

		public int getValue9()
		{
			throw null;
		}

		public int getValue10()
		{
			throw null;
		}

		public int getValue11()
		{
			throw null;
		}

		public int getValue12()
		{
			throw null;
		}

		public int getValue13()
		{
			throw null;
		}

		public int getValue14()
		{
			// Returns -1 rather than throwing. It is the lowest-numbered getter in MediaStats that
			// can be called without an exception.
			return -1;
		}

		public int getValue15()
		{
			throw null;
		}

		public int getValue16()
		{
			throw null;
		}

		public int getValue17()
		{
			throw null;
		}

		public int getValue18()
		{
			throw null;
		}

		public int getValue19()
		{
			throw null;
		}

		public int getValue20()
		{
			throw null;
		}

		public int getValue21()
		{
			throw null;
		}

		public int getValue22()
		{
			throw null;
		}

		public int getValue23()
		{
			throw null;
		}

		public int getValue24()
		{
			throw null;
		}

		public int getValue25()
		{
			throw null;
		}

		public int getValue26()
		{
			throw null;
		}

		public int getValue27()
		{
			throw null;
		}

		public int getValue28()
		{
			// Returns -1. It is the second of the 15 MediaStats getters that never throw.
			return -1;
		}

		public int getValue29()
		{
			throw null;
		}

		public int getValue30()
		{
			throw null;
		}

		public int getValue31()
		{
			throw null;
		}

		public int getValue32()
		{
			throw null;
		}

		public int getValue33()
		{
			throw null;
		}

		public int getValue34()
		{
			throw null;
		}

		public int getValue35()
		{
			throw null;
		}

		public int getValue36()
		{
			throw null;
		}

		public int getValue37()
		{
			throw null;
		}

		public int getValue38()
		{
			throw null;
		}

		public int getValue39()
		{
			throw null;
		}

		public int getValue40()
		{
			throw null;
		}

		public int getValue41()
		{
			throw null;
		}

		public int getValue42()
		{
			throw null;
		}

		public int getValue43()
		{
			throw null;
		}

		public int getValue44()
		{
			throw null;
		}

		public int getValue45()
		{
			throw null;
		}

		public int getValue46()
		{
			throw null;
		}

		public int getValue47()
		{
			throw null;
		}

		public int getValue48()
		{
			throw null;
		}

		public int getValue49()
		{
			throw null;
		}

		public int getValue50()
		{
			throw null;
		}

		public int getValue51()
		{
			throw null;
		}

		public int getValue52()
		{
			throw null;
		}

		public int getValue53()
		{
			throw null;
		}

		public int getValue54()
		{
			throw null;
		}

		public int getValue55()
		{
			throw null;
		}

		public int getValue56()
		{
			throw null;
		}

		public int getValue57()
		{
			throw null;
		}

		public int getValue58()
		{
			throw null;
		}

		public int getValue59()
		{
			throw null;
		}

		public int getValue60()
		{
			throw null;
		}

		public int getValue61()
		{
			throw null;
		}

		public int getValue62()
		{
			throw null;
		}

		public int getValue63()
		{
			throw null;
		}

		public int getValue64()
		{
			throw null;
		}

		public int getValue65()
		{
			throw null;
		}

		public int getValue66()
		{
			throw null;
		}

		public int getValue67()
		{
			throw null;
		}

		public int getValue68()
		{
			throw null;
		}

		public int getValue69()
		{
			throw null;
		}

		public int getValue70()
		{
			throw null;
		}

		public int getValue71()
		{
			throw null;
		}

		public int getValue72()
		{
			throw null;
		}

		public int getValue73()
		{
			throw null;
		}

		public int getValue74()
		{
			throw null;
		}

		public int getValue75()
		{
			throw null;
		}

		public int getValue76()
		{
			throw null;
		}

		public int getValue77()
		{
			throw null;
		}

		public int getValue78()
		{
			throw null;
		}

		public int getValue79()
		{
			throw null;
		}

		public int getValue80()
		{
			throw null;
		}

		public int getValue81()
		{
			throw null;
		}

		public int getValue82()
		{
			throw null;
		}

		public int getValue83()
		{
			throw null;
		}

		public int getValue84()
		{
			throw null;
		}

		public int getValue85()
		{
			throw null;
		}

		public int getValue86()
		{
			throw null;
		}

		public int getValue87()
		{
			throw null;
		}

		public int getValue88()
		{
			throw null;
		}

		public int getValue89()
		{
			throw null;
		}

		public int getValue90()
		{
			throw null;
		}

		public int getValue91()
		{
			throw null;
		}

		public int getValue92()
		{
			throw null;
		}

		public int getValue93()
		{
			throw null;
		}

		public int getValue94()
		{
			throw null;
		}

		public int getValue95()
		{
			throw null;
		}

		public int getValue96()
		{
			throw null;
		}

		public int getValue97()
		{
			throw null;
		}

		public int getValue98()
		{
			throw null;
		}

		public int getValue99()
		{
			throw null;
		}

		public int getValue100()
		{
			throw null;
		}

		public int getValue101()
		{
			throw null;
		}

		public int getValue102()
		{
			throw null;
		}

		public int getValue103()
		{
			throw null;
		}

		public int getValue104()
		{
			throw null;
		}

		public int getValue105()
		{
			throw null;
		}

		public int getValue106()
		{
			throw null;
		}

		public int getValue107()
		{
			throw null;
		}

		public int getValue108()
		{
			throw null;
		}

		public int getValue109()
		{
			throw null;
		}

		public int getValue110()
		{
			throw null;
		}

		public int getValue111()
		{
			throw null;
		}

		public int getValue112()
		{
			throw null;
		}

		public int getValue113()
		{
			throw null;
		}

		public int getValue114()
		{
			throw null;
		}

		public int getValue115()
		{
			throw null;
		}

		public int getValue116()
		{
			throw null;
		}

		public int getValue117()
		{
			throw null;
		}

		public int getValue118()
		{
			throw null;
		}

		public int getValue119()
		{
			throw null;
		}

		public int getValue120()
		{
			throw null;
		}

		public int getValue121()
		{
			throw null;
		}

		public int getValue122()
		{
			throw null;
		}

		public int getValue123()
		{
			throw null;
		}

		public int getValue124()
		{
			throw null;
		}

		public int getValue125()
		{
			throw null;
		}

		public int getValue126()
		{
			throw null;
		}

		public int getValue127()
		{
			throw null;
		}

		public int getValue128()
		{
			throw null;
		}

		public int getValue129()
		{
			throw null;
		}

		public int getValue130()
		{
			throw null;
		}

		public int getValue131()
		{
			throw null;
		}

		public int getValue132()
		{
			throw null;
		}

		public int getValue133()
		{
			throw null;
		}

		public int getValue134()
		{
			throw null;
		}

		public int getValue135()
		{
			throw null;
		}

		public int getValue136()
		{
			throw null;
		}

		public int getValue137()
		{
			throw null;
		}

		public int getValue138()
		{
			throw null;
		}

		public int getValue139()
		{
			throw null;
		}

		public int getValue140()
		{
			throw null;
		}

		public int getValue141()
		{
			throw null;
		}

		public int getValue142()
		{
			throw null;
		}

		public int getValue143()
		{
			throw null;
		}

		public int getValue144()
		{
			throw null;
		}

		public int getValue145()
		{
			throw null;
		}

		public int getValue146()
		{
			throw null;
		}

		public int getValue147()
		{
			throw null;
		}

		public int getValue148()
		{
			throw null;
		}

		public int getValue149()
		{
			throw null;
		}

		public int getValue150()
		{
			throw null;
		}

		public int getValue151()
		{
			throw null;
		}

		public int getValue152()
		{
			throw null;
		}

		public int getValue153()
		{
			throw null;
		}

		public int getValue154()
		{
			throw null;
		}

		public int getValue155()
		{
			throw null;
		}

		public int getValue156()
		{
			throw null;
		}

		public int getValue157()
		{
			throw null;
		}

		public int getValue158()
		{
			throw null;
		}

		public int getValue159()
		{
			throw null;
		}

		public int getValue160()
		{
			throw null;
		}

		public int getValue161()
		{
			throw null;
		}

		public int getValue162()
		{
			throw null;
		}

		public int getValue163()
		{
			throw null;
		}

		public int getValue164()
		{
			throw null;
		}

		public int getValue165()
		{
			throw null;
		}

		public int getValue166()
		{
			throw null;
		}

		public int getValue167()
		{
			throw null;
		}

		public int getValue168()
		{
			throw null;
		}

		public int getValue169()
		{
			throw null;
		}

		public int getValue170()
		{
			throw null;
		}

		public int getValue171()
		{
			throw null;
		}

		public int getValue172()
		{
			throw null;
		}

		public int getValue173()
		{
			throw null;
		}

		public int getValue174()
		{
			throw null;
		}

		public int getValue175()
		{
			throw null;
		}

		public int getValue176()
		{
			throw null;
		}

		public int getValue177()
		{
			throw null;
		}

		public int getValue178()
		{
			throw null;
		}

		public int getValue179()
		{
			throw null;
		}

		public int getValue180()
		{
			throw null;
		}

		public int getValue181()
		{
			// Returns -1. The getters on either side, getValue180 and getValue182, both throw.
			return -1;
		}

		public int getValue182()
		{
			throw null;
		}

		public int getValue183()
		{
			throw null;
		}

		public int getValue184()
		{
			throw null;
		}

		public int getValue185()
		{
			throw null;
		}

		public int getValue186()
		{
			throw null;
		}

		public int getValue187()
		{
			throw null;
		}

		public int getValue188()
		{
			throw null;
		}

		public int getValue189()
		{
			throw null;
		}

		public int getValue190()
		{
			throw null;
		}

		public int getValue191()
		{
			throw null;
		}

		public int getValue192()
		{
			throw null;
		}

		public int getValue193()
		{
			throw null;
		}

		public int getValue194()
		{
			throw null;
		}

		public int getValue195()
		{
			// Returns -1. It sits 14 indices after getValue181, the same spacing as getValue14 and
			// getValue28.
			return -1;
		}

		public int getValue196()
		{
			throw null;
		}

		public int getValue197()
		{
			throw null;
		}

		public int getValue198()
		{
			throw null;
		}

		public int getValue199()
		{
			throw null;
		}

		public int getValue200()
		{
			throw null;
		}

		public int getValue201()
		{
			throw null;
		}

		public int getValue202()
		{
			throw null;
		}

		public int getValue203()
		{
			throw null;
		}

		public int getValue204()
		{
			throw null;
		}

		public int getValue205()
		{
			throw null;
		}

		public int getValue206()
		{
			throw null;
		}

		public int getValue207()
		{
			throw null;
		}

		public int getValue208()
		{
			throw null;
		}

		public int getValue209()
		{
			throw null;
		}

		public int getValue210()
		{
			throw null;
		}

		public int getValue211()
		{
			throw null;
		}

		public int getValue212()
		{
			throw null;
		}

		public int getValue213()
		{
			throw null;
		}

		public int getValue214()
		{
			throw null;
		}

		public int getValue215()
		{
			throw null;
		}

		public int getValue216()
		{
			throw null;
		}

		public int getValue217()
		{
			throw null;
		}

		public int getValue218()
		{
			throw null;
		}

		public int getValue219()
		{
			throw null;
		}

		public int getValue220()
		{
			throw null;
		}

		public int getValue221()
		{
			throw null;
		}

		public int getValue222()
		{
			throw null;
		}

		public int getValue223()
		{
			throw null;
		}

		public int getValue224()
		{
			throw null;
		}

		public int getValue225()
		{
			throw null;
		}

		public int getValue226()
		{
			throw null;
		}

		public int getValue227()
		{
			throw null;
		}

		public int getValue228()
		{
			throw null;
		}

		public int getValue229()
		{
			throw null;
		}

		public int getValue230()
		{
			throw null;
		}

		public int getValue231()
		{
			throw null;
		}

		public int getValue232()
		{
			throw null;
		}

		public int getValue233()
		{
			throw null;
		}

		public int getValue234()
		{
			throw null;
		}

		public int getValue235()
		{
			throw null;
		}

		public int getValue236()
		{
			throw null;
		}

		public int getValue237()
		{
			throw null;
		}

		public int getValue238()
		{
			throw null;
		}

		public int getValue239()
		{
			throw null;
		}

		public int getValue240()
		{
			throw null;
		}

		public int getValue241()
		{
			throw null;
		}

		public int getValue242()
		{
			throw null;
		}

		public int getValue243()
		{
			throw null;
		}

		public int getValue244()
		{
			throw null;
		}

		public int getValue245()
		{
			throw null;
		}

		public int getValue246()
		{
			throw null;
		}

		public int getValue247()
		{
			throw null;
		}

		public int getValue248()
		{
			throw null;
		}

		public int getValue249()
		{
			throw null;
		}

		public int getValue250()
		{
			throw null;
		}

		public int getValue251()
		{
			throw null;
		}

		public int getValue252()
		{
			throw null;
		}

		public int getValue253()
		{
			// Returns -1 instead of throwing. Its neighbours getValue252 and getValue254 throw
			// NullPointerException.
			return -1;
		}

		public int getValue254()
		{
			throw null;
		}

		public int getValue255()
		{
			throw null;
		}

		public int getValue256()
		{
			throw null;
		}

		public int getValue257()
		{
			throw null;
		}

		public int getValue258()
		{
			throw null;
		}

		public int getValue259()
		{
			throw null;
		}

		public int getValue260()
		{
			throw null;
		}

		public int getValue261()
		{
			throw null;
		}

		public int getValue262()
		{
			throw null;
		}

		public int getValue263()
		{
			throw null;
		}

		public int getValue264()
		{
			throw null;
		}

		public int getValue265()
		{
			throw null;
		}

		public int getValue266()
		{
			throw null;
		}

		public int getValue267()
		{
			throw null;
		}

		public int getValue268()
		{
			throw null;
		}

		public int getValue269()
		{
			throw null;
		}

		public int getValue270()
		{
			throw null;
		}

		public int getValue271()
		{
			throw null;
		}

		public int getValue272()
		{
			throw null;
		}

		public int getValue273()
		{
			throw null;
		}

		public int getValue274()
		{
			throw null;
		}

		public int getValue275()
		{
			// Returns -1. This index and getValue288 are 13 apart, not 14 like several other
			// pairs, so the positions follow no single stride.
			return -1;
		}

		public int getValue276()
		{
			throw null;
		}

		public int getValue277()
		{
			throw null;
		}

		public int getValue278()
		{
			throw null;
		}

		public int getValue279()
		{
			throw null;
		}

		public int getValue280()
		{
			throw null;
		}

		public int getValue281()
		{
			throw null;
		}

		public int getValue282()
		{
			throw null;
		}

		public int getValue283()
		{
			throw null;
		}

		public int getValue284()
		{
			throw null;
		}

		public int getValue285()
		{
			throw null;
		}

		public int getValue286()
		{
			throw null;
		}

		public int getValue287()
		{
			throw null;
		}

		public int getValue288()
		{
			// Returns -1. It is the last sentinel getter before the long run of throwing getters
			// that ends at getValue373.
			return -1;
		}

		public int getValue289()
		{
			throw null;
		}

		public int getValue290()
		{
			throw null;
		}

		public int getValue291()
		{
			throw null;
		}

		public int getValue292()
		{
			throw null;
		}

		public int getValue293()
		{
			throw null;
		}

		public int getValue294()
		{
			throw null;
		}

		public int getValue295()
		{
			throw null;
		}

		public int getValue296()
		{
			throw null;
		}

		public int getValue297()
		{
			throw null;
		}

		public int getValue298()
		{
			throw null;
		}

		public int getValue299()
		{
			throw null;
		}

		public int getValue300()
		{
			throw null;
		}

		public int getValue301()
		{
			throw null;
		}

		public int getValue302()
		{
			throw null;
		}

		public int getValue303()
		{
			throw null;
		}

		public int getValue304()
		{
			throw null;
		}

		public int getValue305()
		{
			throw null;
		}

		public int getValue306()
		{
			throw null;
		}

		public int getValue307()
		{
			throw null;
		}

		public int getValue308()
		{
			throw null;
		}

		public int getValue309()
		{
			throw null;
		}

		public int getValue310()
		{
			throw null;
		}

		public int getValue311()
		{
			throw null;
		}

		public int getValue312()
		{
			throw null;
		}

		public int getValue313()
		{
			throw null;
		}

		public int getValue314()
		{
			throw null;
		}

		public int getValue315()
		{
			throw null;
		}

		public int getValue316()
		{
			throw null;
		}

		public int getValue317()
		{
			throw null;
		}

		public int getValue318()
		{
			throw null;
		}

		public int getValue319()
		{
			throw null;
		}

		public int getValue320()
		{
			throw null;
		}

		public int getValue321()
		{
			throw null;
		}

		public int getValue322()
		{
			throw null;
		}

		public int getValue323()
		{
			throw null;
		}

		public int getValue324()
		{
			throw null;
		}

		public int getValue325()
		{
			throw null;
		}

		public int getValue326()
		{
			throw null;
		}

		public int getValue327()
		{
			throw null;
		}

		public int getValue328()
		{
			throw null;
		}

		public int getValue329()
		{
			throw null;
		}

		public int getValue330()
		{
			throw null;
		}

		public int getValue331()
		{
			throw null;
		}

		public int getValue332()
		{
			throw null;
		}

		public int getValue333()
		{
			throw null;
		}

		public int getValue334()
		{
			throw null;
		}

		public int getValue335()
		{
			throw null;
		}

		public int getValue336()
		{
			throw null;
		}

		public int getValue337()
		{
			throw null;
		}

		public int getValue338()
		{
			throw null;
		}

		public int getValue339()
		{
			throw null;
		}

		public int getValue340()
		{
			throw null;
		}

		public int getValue341()
		{
			throw null;
		}

		public int getValue342()
		{
			throw null;
		}

		public int getValue343()
		{
			throw null;
		}

		public int getValue344()
		{
			throw null;
		}

		public int getValue345()
		{
			throw null;
		}

		public int getValue346()
		{
			throw null;
		}

		public int getValue347()
		{
			throw null;
		}

		public int getValue348()
		{
			throw null;
		}

		public int getValue349()
		{
			throw null;
		}

		public int getValue350()
		{
			throw null;
		}

		public int getValue351()
		{
			throw null;
		}

		public int getValue352()
		{
			throw null;
		}

		public int getValue353()
		{
			throw null;
		}

		public int getValue354()
		{
			throw null;
		}

		public int getValue355()
		{
			throw null;
		}

		public int getValue356()
		{
			throw null;
		}

		public int getValue357()
		{
			throw null;
		}

		public int getValue358()
		{
			throw null;
		}

		public int getValue359()
		{
			throw null;
		}

		public int getValue360()
		{
			throw null;
		}

		public int getValue361()
		{
			throw null;
		}

		public int getValue362()
		{
			throw null;
		}

		public int getValue363()
		{
			throw null;
		}

		public int getValue364()
		{
			throw null;
		}

		public int getValue365()
		{
			throw null;
		}

		public int getValue366()
		{
			throw null;
		}

		public int getValue367()
		{
			throw null;
		}

		public int getValue368()
		{
			throw null;
		}

		public int getValue369()
		{
			throw null;
		}

		public int getValue370()
		{
			throw null;
		}

		public int getValue371()
		{
			throw null;
		}

		public int getValue372()
		{
			throw null;
		}

		public int getValue373()
		{
			throw null;
		}

		public int getValue374()
		{
			// Returns -1. It is the only non-throwing getter between getValue289 and getValue534.
			return -1;
		}

		public int getValue375()
		{
			throw null;
		}

		public int getValue376()
		{
			throw null;
		}

		public int getValue377()
		{
			throw null;
		}

		public int getValue378()
		{
			throw null;
		}

		public int getValue379()
		{
			throw null;
		}

		public int getValue380()
		{
			throw null;
		}

		public int getValue381()
		{
			throw null;
		}

		public int getValue382()
		{
			throw null;
		}

		public int getValue383()
		{
			throw null;
		}

		public int getValue384()
		{
			throw null;
		}

		public int getValue385()
		{
			throw null;
		}

		public int getValue386()
		{
			throw null;
		}

		public int getValue387()
		{
			throw null;
		}

		public int getValue388()
		{
			throw null;
		}

		public int getValue389()
		{
			throw null;
		}

		public int getValue390()
		{
			throw null;
		}

		public int getValue391()
		{
			throw null;
		}

		public int getValue392()
		{
			throw null;
		}

		public int getValue393()
		{
			throw null;
		}

		public int getValue394()
		{
			throw null;
		}

		public int getValue395()
		{
			throw null;
		}

		public int getValue396()
		{
			throw null;
		}

		public int getValue397()
		{
			throw null;
		}

		public int getValue398()
		{
			throw null;
		}

		public int getValue399()
		{
			throw null;
		}

		public int getValue400()
		{
			throw null;
		}

		public int getValue401()
		{
			throw null;
		}

		public int getValue402()
		{
			throw null;
		}

		public int getValue403()
		{
			throw null;
		}

		public int getValue404()
		{
			throw null;
		}

		public int getValue405()
		{
			throw null;
		}

		public int getValue406()
		{
			throw null;
		}

		public int getValue407()
		{
			throw null;
		}

		public int getValue408()
		{
			throw null;
		}

		public int getValue409()
		{
			throw null;
		}

		public int getValue410()
		{
			throw null;
		}

		public int getValue411()
		{
			throw null;
		}

		public int getValue412()
		{
			throw null;
		}

		public int getValue413()
		{
			throw null;
		}

		public int getValue414()
		{
			throw null;
		}

		public int getValue415()
		{
			throw null;
		}

		public int getValue416()
		{
			throw null;
		}

		public int getValue417()
		{
			throw null;
		}

		public int getValue418()
		{
			throw null;
		}

		public int getValue419()
		{
			throw null;
		}

		public int getValue420()
		{
			throw null;
		}

		public int getValue421()
		{
			throw null;
		}

		public int getValue422()
		{
			throw null;
		}

		public int getValue423()
		{
			throw null;
		}

		public int getValue424()
		{
			throw null;
		}

		public int getValue425()
		{
			throw null;
		}

		public int getValue426()
		{
			throw null;
		}

		public int getValue427()
		{
			throw null;
		}

		public int getValue428()
		{
			throw null;
		}

		public int getValue429()
		{
			throw null;
		}

		public int getValue430()
		{
			throw null;
		}

		public int getValue431()
		{
			throw null;
		}

		public int getValue432()
		{
			throw null;
		}

		public int getValue433()
		{
			throw null;
		}

		public int getValue434()
		{
			throw null;
		}

		public int getValue435()
		{
			throw null;
		}

		public int getValue436()
		{
			throw null;
		}

		public int getValue437()
		{
			throw null;
		}

		public int getValue438()
		{
			throw null;
		}

		public int getValue439()
		{
			throw null;
		}

		public int getValue440()
		{
			throw null;
		}

		public int getValue441()
		{
			throw null;
		}

		public int getValue442()
		{
			throw null;
		}

		public int getValue443()
		{
			throw null;
		}

		public int getValue444()
		{
			throw null;
		}

		public int getValue445()
		{
			throw null;
		}

		public int getValue446()
		{
			throw null;
		}

		public int getValue447()
		{
			throw null;
		}

		public int getValue448()
		{
			throw null;
		}

		public int getValue449()
		{
			throw null;
		}

		public int getValue450()
		{
			throw null;
		}

		public int getValue451()
		{
			throw null;
		}

		public int getValue452()
		{
			throw null;
		}

		public int getValue453()
		{
			throw null;
		}

		public int getValue454()
		{
			throw null;
		}

		public int getValue455()
		{
			throw null;
		}

		public int getValue456()
		{
			throw null;
		}

		public int getValue457()
		{
			throw null;
		}

		public int getValue458()
		{
			throw null;
		}

		public int getValue459()
		{
			throw null;
		}

		public int getValue460()
		{
			throw null;
		}

		public int getValue461()
		{
			throw null;
		}

		public int getValue462()
		{
			throw null;
		}

		public int getValue463()
		{
			throw null;
		}

		public int getValue464()
		{
			throw null;
		}

		public int getValue465()
		{
			throw null;
		}

		public int getValue466()
		{
			throw null;
		}

		public int getValue467()
		{
			throw null;
		}

		public int getValue468()
		{
			throw null;
		}

		public int getValue469()
		{
			throw null;
		}

		public int getValue470()
		{
			throw null;
		}

		public int getValue471()
		{
			throw null;
		}

		public int getValue472()
		{
			throw null;
		}

		public int getValue473()
		{
			throw null;
		}

		public int getValue474()
		{
			throw null;
		}

		public int getValue475()
		{
			throw null;
		}

		public int getValue476()
		{
			throw null;
		}

		public int getValue477()
		{
			throw null;
		}

		public int getValue478()
		{
			throw null;
		}

		public int getValue479()
		{
			throw null;
		}

		public int getValue480()
		{
			throw null;
		}

		public int getValue481()
		{
			throw null;
		}

		public int getValue482()
		{
			throw null;
		}

		public int getValue483()
		{
			throw null;
		}

		public int getValue484()
		{
			throw null;
		}

		public int getValue485()
		{
			throw null;
		}

		public int getValue486()
		{
			throw null;
		}

		public int getValue487()
		{
			throw null;
		}

		public int getValue488()
		{
			throw null;
		}

		public int getValue489()
		{
			throw null;
		}

		public int getValue490()
		{
			throw null;
		}

		public int getValue491()
		{
			throw null;
		}

		public int getValue492()
		{
			throw null;
		}

		public int getValue493()
		{
			throw null;
		}

		public int getValue494()
		{
			throw null;
		}

		public int getValue495()
		{
			throw null;
		}

		public int getValue496()
		{
			throw null;
		}

		public int getValue497()
		{
			throw null;
		}

		public int getValue498()
		{
			throw null;
		}

		public int getValue499()
		{
			throw null;
		}

		public int getValue500()
		{
			throw null;
		}

		public int getValue501()
		{
			throw null;
		}

		public int getValue502()
		{
			throw null;
		}

		public int getValue503()
		{
			throw null;
		}

		public int getValue504()
		{
			throw null;
		}

		public int getValue505()
		{
			throw null;
		}

		public int getValue506()
		{
			throw null;
		}

		public int getValue507()
		{
			throw null;
		}

		public int getValue508()
		{
			throw null;
		}

		public int getValue509()
		{
			throw null;
		}

		public int getValue510()
		{
			throw null;
		}

		public int getValue511()
		{
			throw null;
		}

		public int getValue512()
		{
			throw null;
		}

		public int getValue513()
		{
			throw null;
		}

		public int getValue514()
		{
			throw null;
		}

		public int getValue515()
		{
			throw null;
		}

		public int getValue516()
		{
			throw null;
		}

		public int getValue517()
		{
			throw null;
		}

		public int getValue518()
		{
			throw null;
		}

		public int getValue519()
		{
			throw null;
		}

		public int getValue520()
		{
			throw null;
		}

		public int getValue521()
		{
			throw null;
		}

		public int getValue522()
		{
			throw null;
		}

		public int getValue523()
		{
			throw null;
		}

		public int getValue524()
		{
			throw null;
		}

		public int getValue525()
		{
			throw null;
		}

		public int getValue526()
		{
			throw null;
		}

		public int getValue527()
		{
			throw null;
		}

		public int getValue528()
		{
			throw null;
		}

		public int getValue529()
		{
			throw null;
		}

		public int getValue530()
		{
			throw null;
		}

		public int getValue531()
		{
			throw null;
		}

		public int getValue532()
		{
			throw null;
		}

		public int getValue533()
		{
			throw null;
		}

		public int getValue534()
		{
			throw null;
		}

		public int getValue535()
		{
			// Returns -1. It is paired with getValue549, 14 indices later.
			return -1;
		}

		public int getValue536()
		{
			throw null;
		}

		public int getValue537()
		{
			throw null;
		}

		public int getValue538()
		{
			throw null;
		}

		public int getValue539()
		{
			throw null;
		}

		public int getValue540()
		{
			throw null;
		}

		public int getValue541()
		{
			throw null;
		}

		public int getValue542()
		{
			throw null;
		}

		public int getValue543()
		{
			throw null;
		}

		public int getValue544()
		{
			throw null;
		}

		public int getValue545()
		{
			throw null;
		}

		public int getValue546()
		{
			throw null;
		}

		public int getValue547()
		{
			throw null;
		}

		public int getValue548()
		{
			throw null;
		}

		public int getValue549()
		{
			// Returns -1. It is followed by a run of more than a hundred getters that all throw.
			return -1;
		}

		public int getValue550()
		{
			throw null;
		}

		public int getValue551()
		{
			throw null;
		}

		public int getValue552()
		{
			throw null;
		}

		public int getValue553()
		{
			throw null;
		}

		public int getValue554()
		{
			throw null;
		}

		public int getValue555()
		{
			throw null;
		}

		public int getValue556()
		{
			throw null;
		}

		public int getValue557()
		{
			throw null;
		}

		public int getValue558()
		{
			throw null;
		}

		public int getValue559()
		{
			throw null;
		}

		public int getValue560()
		{
			throw null;
		}

		public int getValue561()
		{
			throw null;
		}

		public int getValue562()
		{
			throw null;
		}

		public int getValue563()
		{
			throw null;
		}

		public int getValue564()
		{
			throw null;
		}

		public int getValue565()
		{
			throw null;
		}

		public int getValue566()
		{
			throw null;
		}

		public int getValue567()
		{
			throw null;
		}

		public int getValue568()
		{
			throw null;
		}

		public int getValue569()
		{
			throw null;
		}

		public int getValue570()
		{
			throw null;
		}

		public int getValue571()
		{
			throw null;
		}

		public int getValue572()
		{
			throw null;
		}

		public int getValue573()
		{
			throw null;
		}

		public int getValue574()
		{
			throw null;
		}

		public int getValue575()
		{
			throw null;
		}

		public int getValue576()
		{
			throw null;
		}

		public int getValue577()
		{
			throw null;
		}

		public int getValue578()
		{
			throw null;
		}

		public int getValue579()
		{
			throw null;
		}

		public int getValue580()
		{
			throw null;
		}

		public int getValue581()
		{
			throw null;
		}

		public int getValue582()
		{
			throw null;
		}

		public int getValue583()
		{
			throw null;
		}

		public int getValue584()
		{
			throw null;
		}

		public int getValue585()
		{
			throw null;
		}

		public int getValue586()
		{
			throw null;
		}

		public int getValue587()
		{
			throw null;
		}

		public int getValue588()
		{
			throw null;
		}

		public int getValue589()
		{
			throw null;
		}

		public int getValue590()
		{
			throw null;
		}

		public int getValue591()
		{
			throw null;
		}

		public int getValue592()
		{
			throw null;
		}

		public int getValue593()
		{
			throw null;
		}

		public int getValue594()
		{
			throw null;
		}

		public int getValue595()
		{
			throw null;
		}

		public int getValue596()
		{
			throw null;
		}

		public int getValue597()
		{
			throw null;
		}

		public int getValue598()
		{
			throw null;
		}

		public int getValue599()
		{
			throw null;
		}

		public int getValue600()
		{
			throw null;
		}

		public int getValue601()
		{
			throw null;
		}

		public int getValue602()
		{
			throw null;
		}

		public int getValue603()
		{
			throw null;
		}

		public int getValue604()
		{
			throw null;
		}

		public int getValue605()
		{
			throw null;
		}

		public int getValue606()
		{
			throw null;
		}

		public int getValue607()
		{
			throw null;
		}

		public int getValue608()
		{
			throw null;
		}

		public int getValue609()
		{
			throw null;
		}

		public int getValue610()
		{
			throw null;
		}

		public int getValue611()
		{
			throw null;
		}

		public int getValue612()
		{
			throw null;
		}

		public int getValue613()
		{
			throw null;
		}

		public int getValue614()
		{
			throw null;
		}

		public int getValue615()
		{
			throw null;
		}

		public int getValue616()
		{
			throw null;
		}

		public int getValue617()
		{
			throw null;
		}

		public int getValue618()
		{
			throw null;
		}

		public int getValue619()
		{
			throw null;
		}

		public int getValue620()
		{
			throw null;
		}

		public int getValue621()
		{
			throw null;
		}

		public int getValue622()
		{
			throw null;
		}

		public int getValue623()
		{
			throw null;
		}

		public int getValue624()
		{
			throw null;
		}

		public int getValue625()
		{
			throw null;
		}

		public int getValue626()
		{
			throw null;
		}

		public int getValue627()
		{
			throw null;
		}

		public int getValue628()
		{
			throw null;
		}

		public int getValue629()
		{
			throw null;
		}

		public int getValue630()
		{
			throw null;
		}

		public int getValue631()
		{
			throw null;
		}

		public int getValue632()
		{
			throw null;
		}

		public int getValue633()
		{
			throw null;
		}

		public int getValue634()
		{
			throw null;
		}

		public int getValue635()
		{
			throw null;
		}

		public int getValue636()
		{
			throw null;
		}

		public int getValue637()
		{
			throw null;
		}

		public int getValue638()
		{
			throw null;
		}

		public int getValue639()
		{
			throw null;
		}

		public int getValue640()
		{
			throw null;
		}

		public int getValue641()
		{
			throw null;
		}

		public int getValue642()
		{
			throw null;
		}

		public int getValue643()
		{
			throw null;
		}

		public int getValue644()
		{
			throw null;
		}

		public int getValue645()
		{
			throw null;
		}

		public int getValue646()
		{
			throw null;
		}

		public int getValue647()
		{
			throw null;
		}

		public int getValue648()
		{
			throw null;
		}

		public int getValue649()
		{
			throw null;
		}

		public int getValue650()
		{
			throw null;
		}

		public int getValue651()
		{
			throw null;
		}

		public int getValue652()
		{
			throw null;
		}

		public int getValue653()
		{
			throw null;
		}

		public int getValue654()
		{
			throw null;
		}

		public int getValue655()
		{
			throw null;
		}

		public int getValue656()
		{
			throw null;
		}

		public int getValue657()
		{
			throw null;
		}

		public int getValue658()
		{
			throw null;
		}

		public int getValue659()
		{
			throw null;
		}

		public int getValue660()
		{
			throw null;
		}

		public int getValue661()
		{
			// Returns -1. This is the first of five sentinel getters spaced 14 apart: 661, 675,
			// 689, 703 and 717.
			return -1;
		}

		public int getValue662()
		{
			throw null;
		}

		public int getValue663()
		{
			throw null;
		}

		public int getValue664()
		{
			throw null;
		}

		public int getValue665()
		{
			throw null;
		}

		public int getValue666()
		{
			throw null;
		}

		public int getValue667()
		{
			throw null;
		}

		public int getValue668()
		{
			throw null;
		}

		public int getValue669()
		{
			throw null;
		}

		public int getValue670()
		{
			throw null;
		}

		public int getValue671()
		{
			throw null;
		}

		public int getValue672()
		{
			throw null;
		}

		public int getValue673()
		{
			throw null;
		}

		public int getValue674()
		{
			throw null;
		}

		public int getValue675()
		{
			// Returns -1. It is the second of the five sentinel getters spaced 14 apart.
			return -1;
		}

		public int getValue676()
		{
			throw null;
		}

		public int getValue677()
		{
			throw null;
		}

		public int getValue678()
		{
			throw null;
		}

		public int getValue679()
		{
			throw null;
		}

		public int getValue680()
		{
			throw null;
		}

		public int getValue681()
		{
			throw null;
		}

		public int getValue682()
		{
			throw null;
		}

		public int getValue683()
		{
			throw null;
		}

		public int getValue684()
		{
			throw null;
		}

		public int getValue685()
		{
			throw null;
		}

		public int getValue686()
		{
			throw null;
		}

		public int getValue687()
		{
			throw null;
		}

		public int getValue688()
		{
			throw null;
		}

		public int getValue689()
		{
			// Returns -1. It is the middle one of the five sentinel getters spaced 14 apart.
			return -1;
		}

		public int getValue690()
		{
			throw null;
		}

		public int getValue691()
		{
			throw null;
		}

		public int getValue692()
		{
			throw null;
		}

		public int getValue693()
		{
			throw null;
		}

		public int getValue694()
		{
			throw null;
		}

		public int getValue695()
		{
			throw null;
		}

		public int getValue696()
		{
			throw null;
		}

		public int getValue697()
		{
			throw null;
		}

		public int getValue698()
		{
			throw null;
		}

		public int getValue699()
		{
			throw null;
		}

		public int getValue700()
		{
			throw null;
		}

		public int getValue701()
		{
			throw null;
		}

		public int getValue702()
		{
			throw null;
		}

		public int getValue703()
		{
			// Returns -1. It is the fourth of the five sentinel getters spaced 14 apart.
			return -1;
		}

		public int getValue704()
		{
			throw null;
		}

		public int getValue705()
		{
			throw null;
		}

		public int getValue706()
		{
			throw null;
		}

		public int getValue707()
		{
			throw null;
		}

		public int getValue708()
		{
			throw null;
		}

		public int getValue709()
		{
			throw null;
		}

		public int getValue710()
		{
			throw null;
		}

		public int getValue711()
		{
			throw null;
		}

		public int getValue712()
		{
			throw null;
		}

		public int getValue713()
		{
			throw null;
		}

		public int getValue714()
		{
			throw null;
		}

		public int getValue715()
		{
			throw null;
		}

		public int getValue716()
		{
			throw null;
		}

		public int getValue717()
		{
			// Returns -1. It is the highest index in MediaStats, so the top of the group's range
			// can be called without an exception.
			return -1;
		}
	}


	/**
	 * VideoStats has six getters. Only getValue5 returns a value, -1; the other five throw
	 * NullPointerException.
	 */
	public class VideoStats
	{

		public int getValue1()
		{
			throw null;
		}

		public int getValue2()
		{
			throw null;
		}

		public int getValue3()
		{
			throw null;
		}

		public int getValue4()
		{
			throw null;
		}

		/**
		 * Returns -1. It is the only getter in VideoStats that does not throw.
		 */
		public int getValue5()
		{
			return -1;
		}

		public int getValue6()
		{
			throw null;
		}
	}

	/**
	 * SessionInfo has a single getter, and it throws NullPointerException.
	 */
	public class SessionInfo
	{

		public int getValue1()
		{
			throw null;
		}
	}


	/**
	 * QualityCounters has 44 getters, numbered without gaps. Only getValue22 returns, giving -1;
	 * every other one throws NullPointerException.
	 */
	public class QualityCounters
	{

		public int getValue1()
		{
			throw null;
		}

		public int getValue2()
		{
			throw null;
		}

		public int getValue3()
		{
			throw null;
		}

		public int getValue4()
		{
			throw null;
		}

		public int getValue5()
		{
			throw null;
		}

		public int getValue6()
		{
			throw null;
		}

		public int getValue7()
		{
			throw null;
		}

		public int getValue8()
		{
			throw null;
		}

		public int getValue9()
		{
			throw null;
		}

		public int getValue10()
		{
			throw null;
		}

		public int getValue11()
		{
			throw null;
		}

		public int getValue12()
		{
			throw null;
		}

		public int getValue13()
		{
			throw null;
		}

		public int getValue14()
		{
			throw null;
		}

		public int getValue15()
		{
			throw null;
		}

		public int getValue16()
		{
			throw null;
		}

		public int getValue17()
		{
			throw null;
		}

		public int getValue18()
		{
			throw null;
		}

		public int getValue19()
		{
			throw null;
		}

		public int getValue20()
		{
			throw null;
		}

		public int getValue21()
		{
			throw null;
		}

		/**
		 * Returns -1. It is the only QualityCounters getter that does not throw.
		 */
		public int getValue22()
		{
			return -1;
		}

		public int getValue23()
		{
			throw null;
		}

		public int getValue24()
		{
			throw null;
		}

		public int getValue25()
		{
			throw null;
		}

		public int getValue26()
		{
			throw null;
		}

		public int getValue27()
		{
			throw null;
		}

		public int getValue28()
		{
			throw null;
		}

		public int getValue29()
		{
			throw null;
		}

		public int getValue30()
		{
			throw null;
		}

		public int getValue31()
		{
			throw null;
		}

		public int getValue32()
		{
			throw null;
		}

		public int getValue33()
		{
			throw null;
		}

		public int getValue34()
		{
			throw null;
		}

		public int getValue35()
		{
			throw null;
		}

		public int getValue36()
		{
			throw null;
		}

		public int getValue37()
		{
			throw null;
		}

		public int getValue38()
		{
			throw null;
		}

		public int getValue39()
		{
			throw null;
		}

		public int getValue40()
		{
			throw null;
		}

		public int getValue41()
		{
			throw null;
		}

		public int getValue42()
		{
			throw null;
		}

		public int getValue43()
		{
			throw null;
		}

		public int getValue44()
		{
			throw null;
		}
	}


	/**
	 * ErrorCodes has 225 getters. Only getValue118 and getValue150 return, each giving -1; the
	 * remaining 223 throw NullPointerException.
	 */
	public class ErrorCodes
	{

		public int getValue1()
		{
			throw null;
		}

		public int getValue2()
		{
			throw null;
		}

		public int getValue3()
		{
			throw null;
		}

		public int getValue4()
		{
			throw null;
		}

		public int getValue5()
		{
			throw null;
		}

		public int getValue6()
		{
			throw null;
		}

		public int getValue7()
		{
			throw null;
		}

		public int getValue8()
		{
			throw null;
		}

		public int getValue9()
		{
			throw null;
		}

		public int getValue10()
		{
			throw null;
		}

		public int getValue11()
		{
			throw null;
		}

		public int getValue12()
		{
			throw null;
		}

		public int getValue13()
		{
			throw null;
		}

		public int getValue14()
		{
			throw null;
		}

		public int getValue15()
		{
			throw null;
		}

		public int getValue16()
		{
			throw null;
		}

		public int getValue17()
		{
			throw null;
		}

		public int getValue18()
		{
			throw null;
		}

		public int getValue19()
		{
			throw null;
		}

		public int getValue20()
		{
			throw null;
		}

		public int getValue21()
		{
			throw null;
		}

		public int getValue22()
		{
			throw null;
		}

		public int getValue23()
		{
			throw null;
		}

		public int getValue24()
		{
			throw null;
		}

		public int getValue25()
		{
			throw null;
		}

		public int getValue26()
		{
			throw null;
		}

		public int getValue27()
		{
			throw null;
		}

		public int getValue28()
		{
			throw null;
		}

		public int getValue29()
		{
			throw null;
		}

		public int getValue30()
		{
			throw null;
		}

		public int getValue31()
		{
			throw null;
		}

		public int getValue32()
		{
			throw null;
		}

		public int getValue33()
		{
			throw null;
		}

		public int getValue34()
		{
			throw null;
		}

		public int getValue35()
		{
			throw null;
		}

		public int getValue36()
		{
			throw null;
		}

		public int getValue37()
		{
			throw null;
		}

		public int getValue38()
		{
			throw null;
		}

		public int getValue39()
		{
			throw null;
		}

		public int getValue40()
		{
			throw null;
		}

		public int getValue41()
		{
			throw null;
		}

		public int getValue42()
		{
			throw null;
		}

		public int getValue43()
		{
			throw null;
		}

		public int getValue44()
		{
			throw null;
		}

		public int getValue45()
		{
			throw null;
		}

		public int getValue46()
		{
			throw null;
		}

		public int getValue47()
		{
			throw null;
		}

		public int getValue48()
		{
			throw null;
		}

		public int getValue49()
		{
			throw null;
		}

		public int getValue50()
		{
			throw null;
		}

		public int getValue51()
		{
			throw null;
		}

		public int getValue52()
		{
			throw null;
		}

		public int getValue53()
		{
			throw null;
		}

		public int getValue54()
		{
			throw null;
		}

		public int getValue55()
		{
			throw null;
		}

		public int getValue56()
		{
			throw null;
		}

		public int getValue57()
		{
			throw null;
		}

		public int getValue58()
		{
			throw null;
		}

		public int getValue59()
		{
			throw null;
		}

		public int getValue60()
		{
			throw null;
		}

		public int getValue61()
		{
			throw null;
		}

		public int getValue62()
		{
			throw null;
		}

		public int getValue63()
		{
			throw null;
		}

		public int getValue64()
		{
			throw null;
		}

		public int getValue65()
		{
			throw null;
		}

		public int getValue66()
		{
			throw null;
		}

		public int getValue67()
		{
			throw null;
		}

		public int getValue68()
		{
			throw null;
		}

		public int getValue69()
		{
			throw null;
		}

		public int getValue70()
		{
			throw null;
		}

		public int getValue71()
		{
			throw null;
		}

		public int getValue72()
		{
			throw null;
		}

		public int getValue73()
		{
			throw null;
		}

		public int getValue74()
		{
			throw null;
		}

		public int getValue75()
		{
			throw null;
		}

		public int getValue76()
		{
			throw null;
		}

		public int getValue77()
		{
			throw null;
		}

		public int getValue78()
		{
			throw null;
		}

		public int getValue79()
		{
			throw null;
		}

		public int getValue80()
		{
			throw null;
		}

		public int getValue81()
		{
			throw null;
		}

		public int getValue82()
		{
			throw null;
		}

		public int getValue83()
		{
			throw null;
		}

		public int getValue84()
		{
			throw null;
		}

		public int getValue85()
		{
			throw null;
		}

		public int getValue86()
		{
			throw null;
		}

		public int getValue87()
		{
			throw null;
		}

		public int getValue88()
		{
			throw null;
		}

		public int getValue89()
		{
			throw null;
		}

		public int getValue90()
		{
			throw null;
		}

		public int getValue91()
		{
			throw null;
		}

		public int getValue92()
		{
			throw null;
		}

		public int getValue93()
		{
			throw null;
		}

		public int getValue94()
		{
			throw null;
		}

		public int getValue95()
		{
			throw null;
		}

		public int getValue96()
		{
			throw null;
		}

		public int getValue97()
		{
			throw null;
		}

		public int getValue98()
		{
			throw null;
		}

		public int getValue99()
		{
			throw null;
		}

		public int getValue100()
		{
			throw null;
		}

		public int getValue101()
		{
			throw null;
		}

		public int getValue102()
		{
			throw null;
		}

		public int getValue103()
		{
			throw null;
		}

		public int getValue104()
		{
			throw null;
		}

		public int getValue105()
		{
			throw null;
		}

		public int getValue106()
		{
			throw null;
		}

		public int getValue107()
		{
			throw null;
		}

		public int getValue108()
		{
			throw null;
		}

		public int getValue109()
		{
			throw null;
		}

		public int getValue110()
		{
			throw null;
		}

		public int getValue111()
		{
			throw null;
		}

		public int getValue112()
		{
			throw null;
		}

		public int getValue113()
		{
			throw null;
		}

		public int getValue114()
		{
			throw null;
		}

		public int getValue115()
		{
			throw null;
		}

		public int getValue116()
		{
			throw null;
		}

		public int getValue117()
		{
			throw null;
		}

		/**
		 * Returns -1. It is one of the two ErrorCodes getters that never throw; the other is
		 * getValue150.
		 */
		public int getValue118()
		{
			return -1;
		}

		public int getValue119()
		{
			throw null;
		}

		public int getValue120()
		{
			throw null;
		}

		public int getValue121()
		{
			throw null;
		}

		public int getValue122()
		{
			throw null;
		}

		public int getValue123()
		{
			throw null;
		}

		public int getValue124()
		{
			throw null;
		}

		public int getValue125()
		{
			throw null;
		}

		public int getValue126()
		{
			throw null;
		}

		public int getValue127()
		{
			throw null;
		}

		public int getValue128()
		{
			throw null;
		}

		public int getValue129()
		{
			throw null;
		}

		public int getValue130()
		{
			throw null;
		}

		public int getValue131()
		{
			throw null;
		}

		public int getValue132()
		{
			throw null;
		}

		public int getValue133()
		{
			throw null;
		}

		public int getValue134()
		{
			throw null;
		}

		public int getValue135()
		{
			throw null;
		}

		public int getValue136()
		{
			throw null;
		}

		public int getValue137()
		{
			throw null;
		}

		public int getValue138()
		{
			throw null;
		}

		public int getValue139()
		{
			throw null;
		}

		public int getValue140()
		{
			throw null;
		}

		public int getValue141()
		{
			throw null;
		}

		public int getValue142()
		{
			throw null;
		}

		public int getValue143()
		{
			throw null;
		}

		public int getValue144()
		{
			throw null;
		}

		public int getValue145()
		{
			throw null;
		}

		public int getValue146()
		{
			throw null;
		}

		public int getValue147()
		{
			throw null;
		}

		public int getValue148()
		{
			throw null;
		}

		public int getValue149()
		{
			throw null;
		}

		/**
		 * Returns -1. It is the second and last non-throwing getter in ErrorCodes.
		 */
		public int getValue150()
		{
			return -1;
		}

		public int getValue151()
		{
			throw null;
		}

		public int getValue152()
		{
			throw null;
		}

		public int getValue153()
		{
			throw null;
		}

		public int getValue154()
		{
			throw null;
		}

		public int getValue155()
		{
			throw null;
		}

		public int getValue156()
		{
			throw null;
		}

		public int getValue157()
		{
			throw null;
		}

		public int getValue158()
		{
			throw null;
		}

		public int getValue159()
		{
			throw null;
		}

		public int getValue160()
		{
			throw null;
		}

		public int getValue161()
		{
			throw null;
		}

		public int getValue162()
		{
			throw null;
		}

		public int getValue163()
		{
			throw null;
		}

		public int getValue164()
		{
			throw null;
		}

		public int getValue165()
		{
			throw null;
		}

		public int getValue166()
		{
			throw null;
		}

		public int getValue167()
		{
			throw null;
		}

		public int getValue168()
		{
			throw null;
		}

		public int getValue169()
		{
			throw null;
		}

		public int getValue170()
		{
			throw null;
		}

		public int getValue171()
		{
			throw null;
		}

		public int getValue172()
		{
			throw null;
		}

		public int getValue173()
		{
			throw null;
		}

		public int getValue174()
		{
			throw null;
		}

		public int getValue175()
		{
			throw null;
		}

		public int getValue176()
		{
			throw null;
		}

		public int getValue177()
		{
			throw null;
		}

		public int getValue178()
		{
			throw null;
		}

		public int getValue179()
		{
			throw null;
		}

		public int getValue180()
		{
			throw null;
		}

		public int getValue181()
		{
			throw null;
		}

		public int getValue182()
		{
			throw null;
		}

		public int getValue183()
		{
			throw null;
		}

		public int getValue184()
		{
			throw null;
		}

		public int getValue185()
		{
			throw null;
		}

		public int getValue186()
		{
			throw null;
		}

		public int getValue187()
		{
			throw null;
		}

		public int getValue188()
		{
			throw null;
		}

		public int getValue189()
		{
			throw null;
		}

		public int getValue190()
		{
			throw null;
		}

		public int getValue191()
		{
			throw null;
		}

		public int getValue192()
		{
			throw null;
		}

		public int getValue193()
		{
			throw null;
		}

		public int getValue194()
		{
			throw null;
		}

		public int getValue195()
		{
			throw null;
		}

		public int getValue196()
		{
			throw null;
		}

		public int getValue197()
		{
			throw null;
		}

		public int getValue198()
		{
			throw null;
		}

		public int getValue199()
		{
			throw null;
		}

		public int getValue200()
		{
			throw null;
		}

		public int getValue201()
		{
			throw null;
		}

		public int getValue202()
		{
			throw null;
		}

		public int getValue203()
		{
			throw null;
		}

		public int getValue204()
		{
			throw null;
		}

		public int getValue205()
		{
			throw null;
		}

		public int getValue206()
		{
			throw null;
		}

		public int getValue207()
		{
			throw null;
		}

		public int getValue208()
		{
			throw null;
		}

		public int getValue209()
		{
			throw null;
		}

		public int getValue210()
		{
			throw null;
		}

		public int getValue211()
		{
			throw null;
		}

		public int getValue212()
		{
			throw null;
		}

		public int getValue213()
		{
			throw null;
		}

		public int getValue214()
		{
			throw null;
		}

		public int getValue215()
		{
			throw null;
		}

		public int getValue216()
		{
			throw null;
		}

		public int getValue217()
		{
			throw null;
		}

		public int getValue218()
		{
			throw null;
		}

		public int getValue219()
		{
			throw null;
		}

		public int getValue220()
		{
			throw null;
		}

		public int getValue221()
		{
			throw null;
		}

		public int getValue222()
		{
			throw null;
		}

		public int getValue223()
		{
			throw null;
		}

		public int getValue224()
		{
			throw null;
		}

		public int getValue225()
		{
			throw null;
		}
	}

	/**
	 * CallCounters has 50 getters, getValue1 through getValue50. Every one throws
	 * NullPointerException and none returns a sentinel, so no index in this group is callable.
	 */
	public class CallCounters
	{

		public int getValue1()
		{
			throw null;
		}

		public int getValue2()
		{
			throw null;
		}

		public int getValue3()
		{
			throw null;
		}

		public int getValue4()
		{
			throw null;
		}

		public int getValue5()
		{
			throw null;
		}

		public int getValue6()
		{
			throw null;
		}

		public int getValue7()
		{
			throw null;
		}

		public int getValue8()
		{
			throw null;
		}

		public int getValue9()
		{
			throw null;
		}

		public int getValue10()
		{
			throw null;
		}

		public int getValue11()
		{
			throw null;
		}

		public int getValue12()
		{
			throw null;
		}

		public int getValue13()
		{
			throw null;
		}

		public int getValue14()
		{
			throw null;
		}

		public int getValue15()
		{
			throw null;
		}

		public int getValue16()
		{
			throw null;
		}

		public int getValue17()
		{
			throw null;
		}

		public int getValue18()
		{
			throw null;
		}

		public int getValue19()
		{
			throw null;
		}

		public int getValue20()
		{
			throw null;
		}

		public int getValue21()
		{
			throw null;
		}

		public int getValue22()
		{
			throw null;
		}

		public int getValue23()
		{
			throw null;
		}

		public int getValue24()
		{
			throw null;
		}

		public int getValue25()
		{
			throw null;
		}

		public int getValue26()
		{
			throw null;
		}

		public int getValue27()
		{
			throw null;
		}

		public int getValue28()
		{
			throw null;
		}

		public int getValue29()
		{
			throw null;
		}

		public int getValue30()
		{
			throw null;
		}

		public int getValue31()
		{
			throw null;
		}

		public int getValue32()
		{
			throw null;
		}

		public int getValue33()
		{
			throw null;
		}

		public int getValue34()
		{
			throw null;
		}

		public int getValue35()
		{
			throw null;
		}

		public int getValue36()
		{
			throw null;
		}

		public int getValue37()
		{
			throw null;
		}

		public int getValue38()
		{
			throw null;
		}

		public int getValue39()
		{
			throw null;
		}

		public int getValue40()
		{
			throw null;
		}

		public int getValue41()
		{
			throw null;
		}

		public int getValue42()
		{
			throw null;
		}

		public int getValue43()
		{
			throw null;
		}

		public int getValue44()
		{
			throw null;
		}

		public int getValue45()
		{
			throw null;
		}

		public int getValue46()
		{
			throw null;
		}

		public int getValue47()
		{
			throw null;
		}

		public int getValue48()
		{
			throw null;
		}

		public int getValue49()
		{
			throw null;
		}

		public int getValue50()
		{
			throw null;
		}
	}

}
