/*
 * Declares twelve non-static inner classes of int accessors, and on the outer class one getter per
 * inner class. In this form every outer getter ends in throw null, so no inner object comes back
 * from them, and any chained call fails at the outer step. Each inner accessor takes no arguments
 * and either throws NullPointerException or returns the literal -1. Usable values therefore come
 * only from those -1 members or from subclass overrides. There are no fields, so there is no
 * shared state, nothing to initialise and no required call order, and behaviour is the same on
 * every call and on every thread.
 */
package com.altaria.android.ims.call;

/**
 * The SDK's resource-id provider: twelve groups of resource ids (views, layouts, drawables,
 * strings, arrays, raw, xml, dimens, menus, animations, colours, styles). The app's subclass
 * (app/screen/AppResources) overrides every getter that throws here; the getValueN slots report
 * -1 as "no resource".
 */

public class CellularState {

	/**
	 * Has no members, so an instance carries only its hidden link to the enclosing CellularState.
	 * Because the class is not static, one can be made only as outer.new EmptyConfig(). The
	 * semicolon after the closing brace is an empty member declaration that Java allows and
	 * ignores.
	 */
	public class EmptyConfig{};

	/**
	 * Factory for AudioStats that a subclass can replace, since the method is public and not
	 * final. A call through a CellularState reference then runs the override, and inside that
	 * override the expression new AudioStats() uses the subclass object as the enclosing instance.
	 */
	public AudioStats getAudioStats()
	{
		// Java defines throwing a null reference as throwing a NullPointerException, so this line
		// always fails and needs no return statement after it. NullPointerException is unchecked,
		// so neither this method nor its callers have to declare or catch it.
		throw null;
	}

	/**
	 * A chain such as getCallTimers().aqua() fails here, before the inner accessor is reached.
	 * Every CallTimers member is therefore unreachable through this getter until a subclass
	 * overrides it.
	 */
	public CallTimers getCallTimers()
	{
		// Any statement added after this throw in the same block is a compile error for
		// unreachable code, so making the method return a value means removing this line first.
		throw null;
	}

	/**
	 * An override may narrow the declared return type to a subclass of DeviceInfo, because Java
	 * allows covariant return types. Callers typed against CellularState still see plain
	 * DeviceInfo.
	 */
	public DeviceInfo getDeviceInfo()
	{
		throw null;
	}

	/**
	 * No field backs this getter, so an override that must hand out the same CallCounters object
	 * on each call needs a field of its own. Creating a new object per call gives distinct
	 * instances, which behave alike here because the class holds no state.
	 */
	public CallCounters getCallCounters()
	{
		throw null;
	}

	/**
	 * Any ErrorCodes object an override returns keeps a reference to its enclosing CellularState,
	 * as every inner-class instance does. Holding that object therefore also keeps the outer
	 * object reachable.
	 */
	public ErrorCodes getErrorCodes()
	{
		throw null;
	}

	/**
	 * The throw happens before any object exists, so catching the exception here yields no
	 * QualityCounters at all. The -1 accessor inside that class is usable only on an instance
	 * obtained some other way, such as outer.new QualityCounters().
	 */
	public QualityCounters getQualityCounters()
	{
		throw null;
	}

	/**
	 * Nothing is read or written before the throw, so a failed call leaves no partial change
	 * behind, and repeating the call gives the same exception again.
	 */
	public RegistrationInfo getRegistrationInfo()
	{
		throw null;
	}

	/**
	 * The declared type allows an override to return null. A caller chaining an accessor onto that
	 * result would then also get a NullPointerException, but from its own call site rather than
	 * from this method.
	 */
	public VideoStats getVideoStats()
	{
		throw null;
	}

	/**
	 * MediaStats has by far the most accessors of the inner classes, yet this getter behaves
	 * exactly like its neighbours: it throws before any of them can run.
	 */
	public MediaStats getMediaStats()
	{
		throw null;
	}

	/**
	 * EmptyConfig declares nothing, so even an override that returns a real instance offers
	 * callers only the methods inherited from Object.
	 */
	public EmptyConfig getEmptyConfig()
	{
		throw null;
	}

	/**
	 * SessionInfo has a single accessor, and it also throws. A subclass therefore needs overrides
	 * at both levels, this getter and that accessor, before a call through here yields an int.
	 */
	public SessionInfo getSessionInfo()
	{
		throw null;
	}

	/**
	 * NetworkStats mixes throwing accessors with ones that return -1. Once an override of this
	 * getter returns an instance, some of its calls already succeed unchanged, while the others
	 * still need overrides of their own.
	 */
	public NetworkStats getNetworkStats()
	{
		throw null;
	}

	/**
	 * Non-static inner class: creating one requires an enclosing CellularState, for example
	 * state.new CallTimers(). It has 140 getters. Every one of them throws NullPointerException
	 * until a subclass overrides it.
	 */
	public class CallTimers
	{

		/**
		 * Each accessor here stands alone: none reads or sets state, so calling aliceblue() before
		 * or after any sibling changes nothing, and each call throws afresh.
		 */
		public int aliceblue()
		{
			// Catching NullPointerException around a call like this one also catches any unrelated
			// null error raised in the same try block. A caller that probes these accessors should
			// keep the try block to the single call.
			throw null;
		}

		public int antiquewhite()
		{
			throw null;
		}

		public int aqua()
		{
			throw null;
		}

		public int aquamarine()
		{
			throw null;
		}

		public int azure()
		{
			throw null;
		}

		public int beige()
		{
			throw null;
		}

		public int bisque()
		{
			throw null;
		}

		public int black()
		{
			throw null;
		}

		public int blanchedalmond()
		{
			throw null;
		}

		public int blue()
		{
			throw null;
		}

		/**
		 * Overrides work member by member: replacing blue() in a subclass leaves blueviolet() and
		 * every other sibling still throwing.
		 */
		public int blueviolet()
		{
			throw null;
		}

		/**
		 * Returns int rather than Integer, so an override cannot express absence with null. The -1
		 * convention used by other classes in this file is the only in-band signal an int allows.
		 */
		public int brown()
		{
			throw null;
		}

		public int burlywood()
		{
			throw null;
		}

		public int cadetblue()
		{
			throw null;
		}

		public int chartreuse()
		{
			throw null;
		}

		public int chocolate()
		{
			throw null;
		}

		public int coral()
		{
			throw null;
		}

		public int cornflowerblue()
		{
			throw null;
		}

		public int cornsilk()
		{
			throw null;
		}

		public int crimson()
		{
			throw null;
		}

		public int cyan()
		{
			throw null;
		}

		public int darkblue()
		{
			throw null;
		}

		public int darkcyan()
		{
			throw null;
		}

		public int darkgoldenrod()
		{
			throw null;
		}

		public int darkgray()
		{
			throw null;
		}

		public int darkgreen()
		{
			throw null;
		}

		public int darkkhaki()
		{
			throw null;
		}

		public int darkmagenta()
		{
			throw null;
		}

		public int darkolivegreen()
		{
			throw null;
		}

		public int darkorange()
		{
			throw null;
		}

		public int darkorchid()
		{
			throw null;
		}

		public int darkred()
		{
			throw null;
		}

		public int darksalmon()
		{
			throw null;
		}

		public int darkseagreen()
		{
			throw null;
		}

		public int darkslateblue()
		{
			throw null;
		}

		public int darkslategray()
		{
			throw null;
		}

		public int darkturquoise()
		{
			throw null;
		}

		public int darkviolet()
		{
			throw null;
		}

		public int deeppink()
		{
			throw null;
		}

		public int deepskyblue()
		{
			throw null;
		}

		public int dimgray()
		{
			throw null;
		}

		public int dodgerblue()
		{
			throw null;
		}

		public int firebrick()
		{
			throw null;
		}

		public int floralwhite()
		{
			throw null;
		}

		public int forestgreen()
		{
			throw null;
		}

		public int fuchsia()
		{
			throw null;
		}

		public int gainsboro()
		{
			throw null;
		}

		public int ghostwhite()
		{
			throw null;
		}

		public int gold()
		{
			throw null;
		}

		public int goldenrod()
		{
			throw null;
		}

		public int gray()
		{
			throw null;
		}

		public int green()
		{
			throw null;
		}

		public int greenyellow()
		{
			throw null;
		}

		public int honeydew()
		{
			throw null;
		}

		public int hotpink()
		{
			throw null;
		}

		public int indianred()
		{
			throw null;
		}

		public int indigo()
		{
			throw null;
		}

		public int ivory()
		{
			throw null;
		}

		public int khaki()
		{
			throw null;
		}

		public int lavender()
		{
			throw null;
		}

		public int lavenderblush()
		{
			throw null;
		}

		public int lawngreen()
		{
			throw null;
		}

		public int lemonchiffon()
		{
			throw null;
		}

		public int lightblue()
		{
			throw null;
		}

		public int lightcoral()
		{
			throw null;
		}

		public int lightcyan()
		{
			throw null;
		}

		public int lightgoldenrodyellow()
		{
			throw null;
		}

		public int lightgreen()
		{
			throw null;
		}

		public int lightgrey()
		{
			throw null;
		}

		public int lightpink()
		{
			throw null;
		}

		public int lightsalmon()
		{
			throw null;
		}

		public int lightseagreen()
		{
			throw null;
		}

		public int lightskyblue()
		{
			throw null;
		}

		public int lightslategray()
		{
			throw null;
		}

		public int lightsteelblue()
		{
			throw null;
		}

		public int lightyellow()
		{
			throw null;
		}

		public int lime()
		{
			throw null;
		}

		public int limegreen()
		{
			throw null;
		}

		public int linen()
		{
			throw null;
		}

		public int magenta()
		{
			throw null;
		}

		public int maroon()
		{
			throw null;
		}

		public int mediumaquamarine()
		{
			throw null;
		}

		public int mediumblue()
		{
			throw null;
		}

		public int mediumorchid()
		{
			throw null;
		}

		public int mediumpurple()
		{
			throw null;
		}

		public int mediumseagreen()
		{
			throw null;
		}

		public int mediumslateblue()
		{
			throw null;
		}

		public int mediumspringgreen()
		{
			throw null;
		}

		public int mediumturquoise()
		{
			throw null;
		}

		public int mediumvioletred()
		{
			throw null;
		}

		public int midnightblue()
		{
			throw null;
		}

		public int mintcream()
		{
			throw null;
		}

		public int mistyrose()
		{
			throw null;
		}

		public int moccasin()
		{
			throw null;
		}

		public int navajowhite()
		{
			throw null;
		}

		public int navy()
		{
			throw null;
		}

		public int oldlace()
		{
			throw null;
		}

		public int olive()
		{
			throw null;
		}

		public int olivedrab()
		{
			throw null;
		}

		public int orange()
		{
			throw null;
		}

		public int orangered()
		{
			throw null;
		}

		public int orchid()
		{
			throw null;
		}

		public int palegoldenrod()
		{
			throw null;
		}

		public int palegreen()
		{
			throw null;
		}

		public int paleturquoise()
		{
			throw null;
		}

		public int palevioletred()
		{
			throw null;
		}

		public int papayawhip()
		{
			throw null;
		}

		public int peachpuff()
		{
			throw null;
		}

		public int peru()
		{
			throw null;
		}

		public int pink()
		{
			throw null;
		}

		public int plum()
		{
			throw null;
		}

		public int powderblue()
		{
			throw null;
		}

		public int purple()
		{
			throw null;
		}

		public int red()
		{
			throw null;
		}

		public int rosybrown()
		{
			throw null;
		}

		public int royalblue()
		{
			throw null;
		}

		public int saddlebrown()
		{
			throw null;
		}

		public int salmon()
		{
			throw null;
		}

		public int sandybrown()
		{
			throw null;
		}

		public int seagreen()
		{
			throw null;
		}

		public int seashell()
		{
			throw null;
		}

		public int sienna()
		{
			throw null;
		}

		public int silver()
		{
			throw null;
		}

		public int skyblue()
		{
			throw null;
		}

		public int slateblue()
		{
			throw null;
		}

		public int slategray()
		{
			throw null;
		}

		public int snow()
		{
			throw null;
		}

		public int springgreen()
		{
			throw null;
		}

		public int steelblue()
		{
			throw null;
		}

		public int tan()
		{
			throw null;
		}

		public int teal()
		{
			throw null;
		}

		public int thistle()
		{
			throw null;
		}

		public int tomato()
		{
			throw null;
		}

		public int turquoise()
		{
			throw null;
		}

		public int violet()
		{
			throw null;
		}

		public int wheat()
		{
			throw null;
		}

		public int white()
		{
			throw null;
		}

		public int whitesmoke()
		{
			throw null;
		}

		public int yellow()
		{
			throw null;
		}

		public int yellowgreen()
		{
			// Last CallTimers accessor. Since no member of this class returns, a caller holding a
			// CallTimers has no value to test until an override supplies one.
			throw null;
		}
	}


	/**
	 * NetworkStats has 24 getters. The first 19 throw NullPointerException, and
	 * the last five (prefCodecMobile to prefUserPlane) return -1.
	 */
	public class NetworkStats
	{

		/**
		 * A subclass of NetworkStats declared outside CellularState must pass an enclosing
		 * instance in its constructor, as in outer.super(), because this is an inner class. A
		 * subclass declared inside a CellularState subclass gets the enclosing instance
		 * implicitly.
		 */
		public int prefCom9902()
		{
			// Overriding this accessor has no effect on prefCom9903 or any later member; each
			// throwing member must be replaced separately.
			throw null;
		}

		public int prefCom9903()
		{
			throw null;
		}

		public int prefCom9904()
		{
			throw null;
		}

		public int prefCom9905()
		{
			throw null;
		}

		public int prefCom9906()
		{
			throw null;
		}

		public int prefCom9909()
		{
			throw null;
		}

		public int prefCom9912()
		{
			throw null;
		}

		public int prefCom9913()
		{
			throw null;
		}

		public int prefCom9914()
		{
			throw null;
		}

		public int prefCom9916()
		{
			throw null;
		}

		public int prefCom9917()
		{
			throw null;
		}

		public int prefCom9921()
		{
			throw null;
		}

		public int prefCom9922()
		{
			throw null;
		}

		public int prefCom9923()
		{
			throw null;
		}

		public int prefCom9926()
		{
			throw null;
		}

		/**
		 * The name does not decide behaviour here. The same int return type covers members that
		 * throw and members that return -1, so only the body tells a caller which to expect.
		 */
		public int prefNetworkMonitor()
		{
			throw null;
		}

		public int prefNetworkMonitorDebug()
		{
			throw null;
		}

		public int prefCom0611()
		{
			throw null;
		}

		public int prefSp62()
		{
			// Source order has no runtime meaning: methods are bound by name and signature, so
			// this member's place just before the -1 run does not affect what any call returns.
			throw null;
		}

		/**
		 * Returns the constant -1 instead of throwing, and so do the four getters after it.
		 * The class comment calls -1 "no value". An int cannot be null, so this sentinel is the
		 * only way these getters report absence. Callers should test for it before using the
		 * result as a count or measurement.
		 */
		public int prefCodecMobile()
		{
			// In two's complement, -1 is 0xFFFFFFFF, with every bit set. Used as a bit mask, flags
			// & prefCodecMobile() returns flags unchanged, for example 0x0C & -1 = 0x0C.
			return -1;
		}

		public int prefCodecWifi()
		{
			// Used as a length, the result fails: new int[prefCodecWifi()] throws
			// NegativeArraySizeException because the requested size would be -1.
			return -1;
		}

		public int prefControlPlane()
		{
			// Used as an index, the result is out of range. list.get(prefControlPlane()) throws
			// IndexOutOfBoundsException, and array[-1] throws ArrayIndexOutOfBoundsException.
			return -1;
		}

		public int prefZaldavan()
		{
			// Adding results mixes in the -1s: three of these accessors summed give -3 rather than
			// 0, so a total must skip -1 values before adding.
			return -1;
		}

		public int prefUserPlane()
		{
			// Math.max(0, prefUserPlane()) gives 0, so a caller can clamp this result to a
			// non-negative value before doing arithmetic with it.
			return -1;
		}
	}


	/**
	 * Holds three accessors, all of which throw. The class differs from its siblings only in
	 * spelling out its constructor.
	 */
	public class AudioStats
	{
		/**
		 * Does what the implicit constructor would do: no arguments and an empty body. As an
		 * inner-class constructor it still receives the enclosing CellularState implicitly, so
		 * outside a CellularState instance method it must be called as outer.new AudioStats(). The
		 * semicolon after the body is an ignored empty declaration.
		 */
		public AudioStats(){};


		public int com9915ResetList()
		{
			throw null;
		}

		public int sipIpHeaderTosValues()
		{
			throw null;
		}

		public int sp01CreateTabVals()
		{
			// A stack trace from this failure ends in this accessor itself. A trace that stops
			// here means the caller reached a member that no subclass has overridden.
			throw null;
		}
	}

	/**
	 * Its only member throws, so any non-throwing behaviour this class offers has to come from a
	 * subclass.
	 */
	public class DeviceInfo
	{
		/**
		 * An override that has no real value must still return some int, because the return type
		 * cannot be null.
		 */
		public int commonListEmptyTextSize()
		{
			throw null;
		}
	}

	/**
	 * Same shape as DeviceInfo, a single throwing accessor and nothing else. It is reachable only
	 * through getRegistrationInfo, which throws, or through outer.new RegistrationInfo().
	 */
	public class RegistrationInfo
	{

		public int preferenceThemeAppCompat()
		{
			throw null;
		}
	}

	/**
	 * The largest group, with 717 getters. Exactly 15 of them return -1: the getValueN slots
	 * 14, 28, 181, 195, 253, 275, 288, 374, 535, 549, 661, 675, 689, 703 and 717 (by position).
	 * All the others throw NullPointerException.
	 */
	public class MediaStats
	{

		/**
		 * Any call on a MediaStats member needs an instance, and getMediaStats throws. A test that
		 * exercises these members must therefore build one with outer.new MediaStats().
		 */
		public int appSpitz()
		{
			throw null;
		}

		public int com0616CallHookModeValHook()
		{
			throw null;
		}

		public int com0616CallHookModeValStandard()
		{
			throw null;
		}

		public int com0616CallHookModeValUnhook()
		{
			throw null;
		}

		public int clogPayphone()
		{
			throw null;
		}

		public int clogPrivateNum()
		{
			throw null;
		}

		public int clogUnknown()
		{
			throw null;
		}

		public int com0106StatAppInternal()
		{
			throw null;
		}

		public int com0106StatAppNetwork()
		{
			throw null;
		}

		public int com0106StatAppNolink()
		{
			throw null;
		}

		public int com0106StatAppTimeout()
		{
			throw null;
		}

		public int com0106StatAppUndef()
		{
			throw null;
		}

		public int com0106StatNone()
		{
			throw null;
		}

		/**
		 * Returns -1 whatever the enclosing object is, since the body reads no state. Two
		 * MediaStats made from different CellularState objects both give -1 here.
		 */
		public int getValue14()
		{
			return -1;
		}

		public int com0106StatSip404()
		{
			throw null;
		}

		public int com0106StatSip410()
		{
			throw null;
		}

		public int com0106StatSip480()
		{
			throw null;
		}

		public int com0106StatSip486()
		{
			throw null;
		}

		public int com0106StatSip487()
		{
			throw null;
		}

		public int com0106StatSip500()
		{
			throw null;
		}

		public int com0106StatSip600()
		{
			throw null;
		}

		public int com0106StatSip603()
		{
			throw null;
		}

		public int com0106StatSipXxx()
		{
			throw null;
		}

		public int com0303LabelCall()
		{
			throw null;
		}

		public int com0303LabelDial()
		{
			throw null;
		}

		public int com0303aMessage()
		{
			throw null;
		}

		public int com0303aOk()
		{
			throw null;
		}

		/**
		 * Integer.toHexString turns the result into ffffffff, and Integer.toUnsignedLong gives
		 * 4294967295. A caller that logs or stores the value as unsigned sees those forms instead
		 * of -1.
		 */
		public int getValue28()
		{
			return -1;
		}

		public int com0303aTitle()
		{
			throw null;
		}

		public int com0402AccountGoogle()
		{
			throw null;
		}

		public int com0402Allcontact()
		{
			throw null;
		}

		public int com0402Coworkers()
		{
			throw null;
		}

		public int com0402CoworkersSys()
		{
			throw null;
		}

		public int com0402DeleteMessage()
		{
			throw null;
		}

		public int com0402DeleteTitle()
		{
			throw null;
		}

		public int com0402Family()
		{
			throw null;
		}

		public int com0402FamilySys()
		{
			throw null;
		}

		public int com0402Freecall()
		{
			throw null;
		}

		public int com0402Friends()
		{
			throw null;
		}

		public int com0402FriendsSys()
		{
			throw null;
		}

		public int com0402GroupaddTitle()
		{
			throw null;
		}

		public int com0402MenuAddagroup()
		{
			throw null;
		}

		public int com0402MenuAddtocontact()
		{
			throw null;
		}

		public int com0402MenuAddtogroup()
		{
			throw null;
		}

		public int com0402MenuButtoncolor()
		{
			throw null;
		}

		public int com0402MenuDeletegroup()
		{
			throw null;
		}

		public int com0402MenuEditgroup()
		{
			throw null;
		}

		public int com0402Mycontact()
		{
			throw null;
		}

		public int com0402MycontactSys()
		{
			throw null;
		}

		public int com0402Starredinandroid()
		{
			throw null;
		}

		public int com0402StarredinandroidSys()
		{
			throw null;
		}

		public int com0402Unregisterd()
		{
			throw null;
		}

		public int com0404AddFavorite()
		{
			throw null;
		}

		public int com0404Callto()
		{
			throw null;
		}

		public int com0404DeleteFavorite()
		{
			throw null;
		}

		public int com0404Mailto()
		{
			throw null;
		}

		public int com0404Mapto()
		{
			throw null;
		}

		public int com0407Alreadytitle()
		{
			throw null;
		}

		public int com0407Notitle()
		{
			throw null;
		}

		public int com0419BtnGroup()
		{
			throw null;
		}

		public int com0419DlgTitle()
		{
			throw null;
		}

		public int com0419DlgClose()
		{
			throw null;
		}

		public int com0501CallCancel()
		{
			throw null;
		}

		public int com0501MenuAdd()
		{
			throw null;
		}

		public int com0501MenuCall()
		{
			throw null;
		}

		public int com0501MenuDelete()
		{
			throw null;
		}

		public int com0501MenuDetail()
		{
			throw null;
		}

		public int com0501MenuEdit()
		{
			throw null;
		}

		public int com0501MenuEditContact()
		{
			throw null;
		}

		public int com0501MenuSearch()
		{
			throw null;
		}

		public int com0501Nodata()
		{
			throw null;
		}

		public int com0501TagResourceId()
		{
			throw null;
		}

		public int com0501UnknownName()
		{
			throw null;
		}

		public int com0504aCancel()
		{
			throw null;
		}

		public int com0504aMessage()
		{
			throw null;
		}

		public int com0504aOk()
		{
			throw null;
		}

		public int com0504aTitle()
		{
			throw null;
		}

		public int com0606PrivacyPolicy()
		{
			throw null;
		}

		public int com0606Close()
		{
			throw null;
		}

		public int com9902AlertInvalAdditionalCode()
		{
			throw null;
		}

		public int com9902AlertInvalChar()
		{
			throw null;
		}

		public int com9902AlertInvalPass()
		{
			throw null;
		}

		public int com9902AlertInvalPrefix()
		{
			throw null;
		}

		public int com9902AlertInvalSipid()
		{
			throw null;
		}

		public int com9902AlertTooLong()
		{
			throw null;
		}

		public int com9902AlertTooShort()
		{
			throw null;
		}

		public int com9902DialogDeleteSettingsMsg()
		{
			throw null;
		}

		public int com9902DialogDeleteSettingsTitle()
		{
			throw null;
		}

		public int com9902DialogDismissChangeMsg()
		{
			throw null;
		}

		public int com9902DialogInitsetCompleteMsg()
		{
			throw null;
		}

		public int com9902DialogInitsetErrorExpireMsg()
		{
			throw null;
		}

		public int com9902DialogInitsetErrorKeyphraseMsg()
		{
			throw null;
		}

		public int com9902DialogInitsetErrorTitle()
		{
			throw null;
		}

		public int com9902DialogInitsetErrorUriMsg()
		{
			throw null;
		}

		public int com9902DialogInitsetStartMsg()
		{
			throw null;
		}

		public int com9902DialogInitsetTitle()
		{
			throw null;
		}

		public int com9902Label()
		{
			throw null;
		}

		public int com9902PasswdDlg()
		{
			throw null;
		}

		public int com9902SipidDlg()
		{
			throw null;
		}

		public int com9902TelnoDlg()
		{
			throw null;
		}

		public int com9903Label()
		{
			throw null;
		}

		public int com9903PcscfSipPortMsg()
		{
			throw null;
		}

		public int com9904Label()
		{
			throw null;
		}

		public int com9905Label()
		{
			throw null;
		}

		public int com9906Label()
		{
			throw null;
		}

		public int com9909Label()
		{
			throw null;
		}

		public int com9912Label()
		{
			throw null;
		}

		public int com9913Label()
		{
			throw null;
		}

		public int com9914Label()
		{
			throw null;
		}

		public int com9914MenuCrash()
		{
			throw null;
		}

		public int com9915Label()
		{
			throw null;
		}

		public int com9916Label()
		{
			throw null;
		}

		public int com9917Label()
		{
			throw null;
		}

		public int com9921KeyContentsServerHttpTimeout()
		{
			throw null;
		}

		public int com9921KeyContentsServerUrl()
		{
			throw null;
		}

		public int com9921KeyGcmRequestRetryCount()
		{
			throw null;
		}

		public int com9921KeyGcmRequestTimeout()
		{
			throw null;
		}

		public int com9921KeyPushEmailOfSender()
		{
			throw null;
		}

		public int com9921KeyPushProviderAddr()
		{
			throw null;
		}

		public int com9921KeyPushProviderHttpTimeout()
		{
			throw null;
		}

		public int com9921KeyPushRequestRetryCount()
		{
			throw null;
		}

		public int com9921KeyPushRequestRetryInterval()
		{
			throw null;
		}

		public int com9921Label()
		{
			throw null;
		}

		public int com9922CheckIntervalKey()
		{
			throw null;
		}

		public int com9922CheckTimeoutKey()
		{
			throw null;
		}

		public int com9922CheckUrlKey()
		{
			throw null;
		}

		public int com9922Label()
		{
			throw null;
		}

		public int com9922UpCodeKey()
		{
			throw null;
		}

		public int com9922XmlCodeKey()
		{
			throw null;
		}

		public int com9923KeyPushCallAddr()
		{
			throw null;
		}

		public int com9923KeyPushCallSettingIsCheckCert()
		{
			throw null;
		}

		public int com9923KeyPushCallSettingIsSecure()
		{
			throw null;
		}

		public int com9923Label()
		{
			throw null;
		}

		public int com9926Label()
		{
			throw null;
		}

		public int com9926NotifyIncomingMsg()
		{
			throw null;
		}

		public int com9926NotifyOutgoingMsg()
		{
			throw null;
		}

		public int commonCancel()
		{
			throw null;
		}

		public int commonDisallow()
		{
			throw null;
		}

		public int commonClose()
		{
			throw null;
		}

		public int commonOk()
		{
			throw null;
		}

		public int commonOther()
		{
			throw null;
		}

		public int com0000CommonWait()
		{
			throw null;
		}

		public int commonSave()
		{
			throw null;
		}

		public int sp52Accept()
		{
			throw null;
		}

		public int sp52Reject()
		{
			throw null;
		}

		/**
		 * Begins a long run of throwing members. A caller invoking them by reflection gets each
		 * NullPointerException wrapped in an InvocationTargetException, starting at the first one.
		 */
		public int defval100relTag()
		{
			throw null;
		}

		public int defvalAgcTargetlevel()
		{
			throw null;
		}

		public int defvalAmrModeset3g()
		{
			throw null;
		}

		public int defvalAmrModesetWifi()
		{
			throw null;
		}

		public int defvalAmrOctetAlign()
		{
			throw null;
		}

		public int defvalAmrPriority3g()
		{
			throw null;
		}

		public int defvalAmrPriorityWifi()
		{
			throw null;
		}

		public int defvalAmrPtNum()
		{
			throw null;
		}

		public int defvalAmrSupport3g()
		{
			throw null;
		}

		public int defvalAmrSupportWifi()
		{
			throw null;
		}

		public int defvalApVersion()
		{
			throw null;
		}

		public int defvalApn3Spmode()
		{
			throw null;
		}

		public int defvalApn4Mopera()
		{
			throw null;
		}

		public int defvalApn4MvnoCom()
		{
			throw null;
		}

		public int defvalApn5Softbank()
		{
			throw null;
		}

		public int defvalApn7Emobile()
		{
			throw null;
		}

		public int defvalAppMode()
		{
			throw null;
		}

		public int defvalAttentionThreshold()
		{
			throw null;
		}

		public int defvalAuthId()
		{
			throw null;
		}

		public int defvalAutoDropTimer()
		{
			throw null;
		}

		public int defvalByecancelTimer()
		{
			throw null;
		}

		public int defvalCallAutomationDelayAccept()
		{
			throw null;
		}

		public int defvalCallAutomationDelayCloseOtoku()
		{
			throw null;
		}

		public int defvalCallAutomationDelayDial()
		{
			throw null;
		}

		public int defvalCallAutomationDelayInitial()
		{
			throw null;
		}

		public int defvalCallAutomationDelayStart()
		{
			throw null;
		}

		public int defvalCallAutomationDelayStop()
		{
			throw null;
		}

		public int defvalCallAutomationIsOutgoing()
		{
			throw null;
		}

		public int defvalCallAutomationMaxTestCount()
		{
			throw null;
		}

		public int defvalCallAutomationRemoteNumber()
		{
			throw null;
		}

		public int defvalCallCryptType()
		{
			throw null;
		}

		public int defvalCallHookMode()
		{
			throw null;
		}

		public int defvalCallLogShowMax()
		{
			throw null;
		}

		public int defvalCallMonitor()
		{
			throw null;
		}

		public int defvalCarrierPlan()
		{
			throw null;
		}

		/**
		 * Ascending sorts place -1 ahead of every non-negative int, so results from this accessor
		 * sort first; for example [5, -1, 0] sorts to [-1, 0, 5].
		 */
		public int getValue181()
		{
			// Returns -1. The getters on either side both throw.
			return -1;
		}

		public int defvalCautionThreshold()
		{
			throw null;
		}

		public int defvalCloseOnBye()
		{
			throw null;
		}

		public int defvalCloseOnCancel()
		{
			throw null;
		}

		public int defvalCloseOnFail()
		{
			throw null;
		}

		public int defvalCloseOnMiss()
		{
			throw null;
		}

		public int defvalConfirmStateTimer()
		{
			throw null;
		}

		public int defvalContentsServerHttpTimeout()
		{
			throw null;
		}

		public int defvalContentsServerUrl()
		{
			throw null;
		}

		public int defvalContractState()
		{
			throw null;
		}

		public int defvalCoverageOutTimer()
		{
			throw null;
		}

		public int defvalCrashFolder()
		{
			throw null;
		}

		public int defvalCrashMailMessage()
		{
			throw null;
		}

		public int defvalCrashMailSubject()
		{
			throw null;
		}

		/**
		 * Cast to char the result becomes 65535, and cast to byte it stays -1, because narrowing
		 * keeps the low bits and all of them are set.
		 */
		public int getValue195()
		{
			// Returns -1. It sits 14 positions after getValue181.
			return -1;
		}

		public int defvalCrashMaxFiles()
		{
			throw null;
		}

		public int defvalCrashPrefix()
		{
			throw null;
		}

		public int defvalCrashSuffix()
		{
			throw null;
		}

		public int defvalCrashZipPathname()
		{
			throw null;
		}

		public int defvalCsCarrierPlan()
		{
			throw null;
		}

		public int defvalCsOtokuCarrier()
		{
			throw null;
		}

		public int defvalCurrentScreen()
		{
			throw null;
		}

		public int defvalCustomerControlUrl()
		{
			throw null;
		}

		public int defvalDelayToCheckScoDisconnection()
		{
			throw null;
		}

		public int defvalDeltaMs()
		{
			throw null;
		}

		public int defvalDtmfDelayPeriod()
		{
			throw null;
		}

		public int defvalDtmfDelayPeriodAdditional()
		{
			throw null;
		}

		public int defvalDtmfInterval()
		{
			throw null;
		}

		public int defvalDtmfIntervalAdditional()
		{
			throw null;
		}

		public int defvalDtmfMode()
		{
			throw null;
		}

		public int defvalEchoCancellerNormal()
		{
			throw null;
		}

		public int defvalEchoCancellerSpeaker()
		{
			throw null;
		}

		public int defvalEchoReduction()
		{
			throw null;
		}

		public int defvalEnablePhoneCall()
		{
			throw null;
		}

		public int defvalEnablePhoneCallButton()
		{
			throw null;
		}

		public int defvalEnablePushCall()
		{
			throw null;
		}

		public int defvalEnableSlideEndCallButton()
		{
			throw null;
		}

		public int defvalEnhanceMode()
		{
			throw null;
		}

		public int defvalErrorCount()
		{
			throw null;
		}

		public int defvalZaldavanBluetoothConnect()
		{
			throw null;
		}

		public int defvalZaldavanDtmfDuration()
		{
			throw null;
		}

		public int defvalZaldavanIpPrecedence()
		{
			throw null;
		}

		public int defvalZaldavanIpPrecedenceNetworkMonitor()
		{
			throw null;
		}

		public int defvalZaldavanLocalPlayback()
		{
			throw null;
		}

		public int defvalZaldavanMicChannel()
		{
			throw null;
		}

		public int defvalZaldavanModeBluetooth()
		{
			throw null;
		}

		public int defvalZaldavanModeDevice()
		{
			throw null;
		}

		public int defvalZaldavanModeRingtone()
		{
			throw null;
		}

		public int defvalZaldavanModuleAgc()
		{
			throw null;
		}

		public int defvalZaldavanModuleEchoCanceller()
		{
			throw null;
		}

		public int defvalZaldavanModuleNoiseReduct()
		{
			throw null;
		}

		public int defvalZaldavanNoiseReduction()
		{
			throw null;
		}

		public int defvalZaldavanSamplingRate()
		{
			throw null;
		}

		public int defvalZaldavanSpkChannel()
		{
			throw null;
		}

		public int defvalFirebaseEnabled()
		{
			throw null;
		}

		public int defvalFlowRecoverBase()
		{
			throw null;
		}

		public int defvalFlowRecoverMax()
		{
			throw null;
		}

		public int defvalForceCompression()
		{
			throw null;
		}

		public int defvalForceDelayRecoveryControl()
		{
			throw null;
		}

		public int defvalG711aPriority3g()
		{
			throw null;
		}

		public int defvalG711aPriorityWifi()
		{
			throw null;
		}

		public int defvalG711aSupport3g()
		{
			throw null;
		}

		public int defvalG711aSupportWifi()
		{
			throw null;
		}

		public int defvalG711uPriority3g()
		{
			throw null;
		}

		public int defvalG711uPriorityWifi()
		{
			throw null;
		}

		public int defvalG711uSupport3g()
		{
			throw null;
		}

		public int defvalG711uSupportWifi()
		{
			throw null;
		}

		public int defvalG722Priority3g()
		{
			throw null;
		}

		public int defvalG722PriorityWifi()
		{
			throw null;
		}

		public int defvalG722Support3g()
		{
			throw null;
		}

		public int defvalG722SupportWifi()
		{
			throw null;
		}

		public int defvalG729Priority3g()
		{
			throw null;
		}

		/**
		 * Right shifts expose the set bits: -1 >> 4 is still -1, while -1 >>> 28 is 15. A caller
		 * extracting bit fields from this result gets all-ones fields.
		 */
		public int getValue253()
		{
			// Returns -1 instead of throwing. Its neighbours throw NullPointerException.
			return -1;
		}

		public int defvalG729PriorityWifi()
		{
			throw null;
		}

		public int defvalG729Support3g()
		{
			throw null;
		}

		public int defvalG729SupportWifi()
		{
			throw null;
		}

		public int defvalGcmRequestRetryCount()
		{
			throw null;
		}

		public int defvalGcmRequestTimeout()
		{
			throw null;
		}

		public int defvalGoodSeq()
		{
			throw null;
		}

		public int defvalGsmFrPriority3g()
		{
			throw null;
		}

		public int defvalGsmFrPriorityWifi()
		{
			throw null;
		}

		public int defvalGsmFrSupport3g()
		{
			throw null;
		}

		public int defvalGsmFrSupportWifi()
		{
			throw null;
		}

		public int defvalH263Priority3g()
		{
			throw null;
		}

		public int defvalH263PriorityWifi()
		{
			throw null;
		}

		public int defvalH263PtNum()
		{
			throw null;
		}

		public int defvalH263Support3g()
		{
			throw null;
		}

		public int defvalH263SupportWifi()
		{
			throw null;
		}

		public int defvalHasNewCancallation()
		{
			throw null;
		}

		public int defvalHash()
		{
			throw null;
		}

		public int defvalHoldMode()
		{
			throw null;
		}

		public int defvalHoldSoundFile()
		{
			throw null;
		}

		public int defvalHoldSoundOn()
		{
			throw null;
		}

		public int defvalHttpReqTimeout()
		{
			throw null;
		}

		/**
		 * Autoboxing the result gives Integer.valueOf(-1), which falls inside the range the
		 * Integer cache must cover. Repeated boxing therefore returns the same object, so == and
		 * equals agree for it.
		 */
		public int getValue275()
		{
			return -1;
		}

		public int defvalHttpRetryInterval()
		{
			throw null;
		}

		public int defvalHttpsCipherSuites()
		{
			throw null;
		}

		public int defvalIfVersion()
		{
			throw null;
		}

		public int defvalInitsetAesDecodeKey()
		{
			throw null;
		}

		public int defvalIntroduceCode()
		{
			throw null;
		}

		public int defvalInviteResponseTimer()
		{
			throw null;
		}

		public int defvalIsFiredTimingAOnCall()
		{
			throw null;
		}

		public int defvalIsInitialSettingByReconfig()
		{
			throw null;
		}

		public int defvalIsSuspended()
		{
			throw null;
		}

		public int defvalJitterSize()
		{
			throw null;
		}

		public int defvalLastCheckLog()
		{
			throw null;
		}

		public int defvalLeadingRtpCalleePlength()
		{
			throw null;
		}

		/**
		 * Tested as a flag with result != 0, -1 counts as true. A caller that treats any nonzero
		 * value as enabled would read this accessor as switched on.
		 */
		public int getValue288()
		{
			// Returns -1. It is the last sentinel getter before a long run of throwing getters.
			return -1;
		}

		public int defvalLeadingRtpCalleePtime()
		{
			throw null;
		}

		public int defvalLeadingRtpCallerPlength()
		{
			throw null;
		}

		public int defvalLeadingRtpCallerPtime()
		{
			throw null;
		}

		public int defvalLeadingRtpLocalHost()
		{
			throw null;
		}

		public int defvalLeadingRtpLocalPort()
		{
			throw null;
		}

		public int defvalLeadingRtpRemoteHost()
		{
			throw null;
		}

		public int defvalLeadingRtpRemotePort()
		{
			throw null;
		}

		public int defvalLeadingRtpTimerL1a()
		{
			throw null;
		}

		public int defvalLeadingRtpTimerL1b()
		{
			throw null;
		}

		public int defvalLeadingRtpTimerL2a()
		{
			throw null;
		}

		public int defvalLeadingRtpTimerL2b()
		{
			throw null;
		}

		public int defvalLeadingRtpTimerPushL2a()
		{
			throw null;
		}

		public int defvalLogEnabled()
		{
			throw null;
		}

		public int defvalLogEnabledMs()
		{
			throw null;
		}

		public int defvalLogLevel()
		{
			throw null;
		}

		public int defvalLogPageSize()
		{
			throw null;
		}

		public int defvalLogRecording()
		{
			throw null;
		}

		public int defvalLogcatEnableTimeout()
		{
			throw null;
		}

		public int defvalLogcatFilterLevel()
		{
			throw null;
		}

		public int defvalLogcatFilterTags()
		{
			throw null;
		}

		public int defvalLogcatFlushLines()
		{
			throw null;
		}

		public int defvalLogcatFolder()
		{
			throw null;
		}

		public int defvalLogcatMaxFiles()
		{
			throw null;
		}

		public int defvalLogcatMaxSize()
		{
			throw null;
		}

		public int defvalLogcatPrefix()
		{
			throw null;
		}

		public int defvalLogcatSuffix()
		{
			throw null;
		}

		public int defvalLogcatZipMaxSize()
		{
			throw null;
		}

		public int defvalLogcatZipPathname()
		{
			throw null;
		}

		public int defvalLossSeq()
		{
			throw null;
		}

		public int defvalMailZipPasswd()
		{
			throw null;
		}

		public int defvalMaxBandwidth()
		{
			throw null;
		}

		public int defvalMaxPacketTime()
		{
			throw null;
		}

		public int defvalMaxRtpPort()
		{
			throw null;
		}

		public int defvalMaxSessions()
		{
			throw null;
		}

		public int defvalMinRtpPort()
		{
			throw null;
		}

		public int defvalMinSe()
		{
			throw null;
		}

		public int defvalMissedCount()
		{
			throw null;
		}

		public int defvalMonitorAlarm()
		{
			throw null;
		}

		public int defvalMonitorCheck()
		{
			throw null;
		}

		public int defvalMonitorCheckAutoDuration()
		{
			throw null;
		}

		public int defvalMonitorCheckInterval()
		{
			throw null;
		}

		public int defvalMonitorCheckManualDuration()
		{
			throw null;
		}

		public int defvalMonitorDeleteTimer()
		{
			throw null;
		}

		public int defvalMonitorIncomingCheck()
		{
			throw null;
		}

		public int defvalMonitorIncomingCheckInterval()
		{
			throw null;
		}

		public int defvalMonitorSettingDone()
		{
			throw null;
		}

		public int defvalNickname()
		{
			throw null;
		}

		public int defvalNicknameSecondary()
		{
			throw null;
		}

		public int defvalOssIsCheckCert()
		{
			throw null;
		}

		public int defvalOssIsSecure()
		{
			throw null;
		}

		public int defvalOssPw()
		{
			throw null;
		}

		public int defvalOssServerAddr()
		{
			throw null;
		}

		public int defvalOssServerPort()
		{
			throw null;
		}

		public int defvalOtokuCarrier()
		{
			throw null;
		}

		public int defvalPacketTime()
		{
			throw null;
		}

		public int defvalPingInterval()
		{
			throw null;
		}

		public int defvalPingRemoteAddress()
		{
			throw null;
		}

		public int defvalPingRemotePort()
		{
			throw null;
		}

		public int defvalPongExpires()
		{
			throw null;
		}

		public int defvalPreconditionTag()
		{
			throw null;
		}

		public int defvalPrivacyMode()
		{
			throw null;
		}

		public int defvalPrivacyPolicyAgreementVersion()
		{
			throw null;
		}

		public int defvalPrivacyPolicyUrl()
		{
			throw null;
		}

		public int defvalPushCallReceiveDelay()
		{
			throw null;
		}

		public int defvalPushCallSettingAplid()
		{
			throw null;
		}

		public int defvalPushCallSettingEncodeAesIv()
		{
			throw null;
		}

		public int defvalPushCallSettingEncodeAesKey()
		{
			throw null;
		}

		public int defvalPushCallSettingFqdn()
		{
			throw null;
		}

		public int defvalPushCallSettingIfVer()
		{
			throw null;
		}

		public int defvalPushCallSettingIsCheckCert()
		{
			throw null;
		}

		public int defvalPushCallSettingIsSecure()
		{
			throw null;
		}

		public int defvalPushCallSettingOsid()
		{
			throw null;
		}

		public int defvalPushCallSettingServer()
		{
			throw null;
		}

		public int defvalPushEmailOfSender()
		{
			throw null;
		}

		public int defvalPushProviderAddr()
		{
			throw null;
		}

		public int defvalPushProviderHttpTimeout()
		{
			throw null;
		}

		public int defvalPushRequestRetryCount()
		{
			throw null;
		}

		public int defvalPushRequestRetryInterval()
		{
			throw null;
		}

		public int defvalReceiveGain()
		{
			throw null;
		}

		public int defvalRecoveryStart()
		{
			throw null;
		}

		public int defvalRecoveryStop()
		{
			throw null;
		}

		public int defvalRegExpires()
		{
			throw null;
		}

		public int defvalReportHangover()
		{
			throw null;
		}

		public int defvalRfCalcPeriod()
		{
			throw null;
		}

		public int defvalRfEchoLevel()
		{
			throw null;
		}

		/**
		 * Integer arithmetic wraps: Integer.MIN_VALUE + (-1) overflows to Integer.MAX_VALUE. This
		 * matters only if a caller combines the result with extreme values.
		 */
		public int getValue374()
		{
			// Returns -1. It is the only non-throwing getter between getValue288 and getValue535.
			return -1;
		}

		public int defvalRfNetDelay()
		{
			throw null;
		}

		public int defvalRfactorMode()
		{
			throw null;
		}

		public int defvalRrBandwidth()
		{
			throw null;
		}

		public int defvalRsBandwidth()
		{
			throw null;
		}

		public int defvalSaveAlertMsg()
		{
			throw null;
		}

		public int defvalSaveAuthState()
		{
			throw null;
		}

		public int defvalSaveCustomerState()
		{
			throw null;
		}

		public int defvalSaveErrCode()
		{
			throw null;
		}

		public int defvalSaveIsUpdatedGwInfo()
		{
			throw null;
		}

		public int defvalSaveRespCode()
		{
			throw null;
		}

		public int defvalScodeBusy()
		{
			throw null;
		}

		public int defvalScodeInval()
		{
			throw null;
		}

		public int defvalScodeQuit()
		{
			throw null;
		}

		public int defvalScodeReject()
		{
			throw null;
		}

		public int defvalScreenAfterClosingDialog()
		{
			throw null;
		}

		public int defvalScreenAfterPw3()
		{
			throw null;
		}

		public int defvalSdtWaitTimer()
		{
			throw null;
		}

		public int defvalSendGain()
		{
			throw null;
		}

		public int defvalSendInviteTimer()
		{
			throw null;
		}

		public int defvalServiceMode()
		{
			throw null;
		}

		public int defvalServiceRecoveryInterval()
		{
			throw null;
		}

		public int defvalSessionExpires()
		{
			throw null;
		}

		public int defvalShowZaldavanDtmfDuration()
		{
			throw null;
		}

		public int defvalShowZaldavanIpPrecedence()
		{
			throw null;
		}

		public int defvalShowZaldavanMicChannel()
		{
			throw null;
		}

		public int defvalShowZaldavanNoiseReduction()
		{
			throw null;
		}

		public int defvalShowZaldavanSamplingRate()
		{
			throw null;
		}

		public int defvalShowZaldavanSpkChannel()
		{
			throw null;
		}

		public int defvalShowInviteWaitTimer()
		{
			throw null;
		}

		public int defvalShowOtokuInfo()
		{
			throw null;
		}

		public int defvalShowSipIpHeaderTos()
		{
			throw null;
		}

		public int defvalSilkMbComplexity3g()
		{
			throw null;
		}

		public int defvalSilkMbComplexityWifi()
		{
			throw null;
		}

		public int defvalSilkMbDtx3g()
		{
			throw null;
		}

		public int defvalSilkMbDtxWifi()
		{
			throw null;
		}

		public int defvalSilkMbInbandFec3g()
		{
			throw null;
		}

		public int defvalSilkMbInbandFecWifi()
		{
			throw null;
		}

		public int defvalSilkMbMarbr3g()
		{
			throw null;
		}

		public int defvalSilkMbMarbrWifi()
		{
			throw null;
		}

		public int defvalSilkMbPacketLossRate3g()
		{
			throw null;
		}

		public int defvalSilkMbPacketLossRateWifi()
		{
			throw null;
		}

		public int defvalSilkMbPriority3g()
		{
			throw null;
		}

		public int defvalSilkMbPriorityWifi()
		{
			throw null;
		}

		public int defvalSilkMbPtNum()
		{
			throw null;
		}

		public int defvalSilkMbSupport3g()
		{
			throw null;
		}

		public int defvalSilkMbSupportWifi()
		{
			throw null;
		}

		public int defvalSilkNbComplexity3g()
		{
			throw null;
		}

		public int defvalSilkNbComplexityWifi()
		{
			throw null;
		}

		public int defvalSilkNbDtx3g()
		{
			throw null;
		}

		public int defvalSilkNbDtxWifi()
		{
			throw null;
		}

		public int defvalSilkNbInbandFec3g()
		{
			throw null;
		}

		public int defvalSilkNbInbandFecWifi()
		{
			throw null;
		}

		public int defvalSilkNbMarbr3g()
		{
			throw null;
		}

		public int defvalSilkNbMarbrWifi()
		{
			throw null;
		}

		public int defvalSilkNbPacketLossRate3g()
		{
			throw null;
		}

		public int defvalSilkNbPacketLossRateWifi()
		{
			throw null;
		}

		public int defvalSilkNbPriority3g()
		{
			throw null;
		}

		public int defvalSilkNbPriorityWifi()
		{
			throw null;
		}

		public int defvalSilkNbPtNum()
		{
			throw null;
		}

		public int defvalSilkNbSupport3g()
		{
			throw null;
		}

		public int defvalSilkNbSupportWifi()
		{
			throw null;
		}

		public int defvalSilkSbComplexity3g()
		{
			throw null;
		}

		public int defvalSilkSbComplexityWifi()
		{
			throw null;
		}

		public int defvalSilkSbDtx3g()
		{
			throw null;
		}

		public int defvalSilkSbDtxWifi()
		{
			throw null;
		}

		public int defvalSilkSbInbandFec3g()
		{
			throw null;
		}

		public int defvalSilkSbInbandFecWifi()
		{
			throw null;
		}

		public int defvalSilkSbMarbr3g()
		{
			throw null;
		}

		public int defvalSilkSbMarbrWifi()
		{
			throw null;
		}

		public int defvalSilkSbPacketLossRate3g()
		{
			throw null;
		}

		public int defvalSilkSbPacketLossRateWifi()
		{
			throw null;
		}

		public int defvalSilkSbPriority3g()
		{
			throw null;
		}

		public int defvalSilkSbPriorityWifi()
		{
			throw null;
		}

		public int defvalSilkSbPtNum()
		{
			throw null;
		}

		public int defvalSilkSbSupport3g()
		{
			throw null;
		}

		public int defvalSilkSbSupportWifi()
		{
			throw null;
		}

		public int defvalSilkWbComplexity3g()
		{
			throw null;
		}

		public int defvalSilkWbComplexityWifi()
		{
			throw null;
		}

		public int defvalSilkWbDtx3g()
		{
			throw null;
		}

		public int defvalSilkWbDtxWifi()
		{
			throw null;
		}

		public int defvalSilkWbInbandFec3g()
		{
			throw null;
		}

		public int defvalSilkWbInbandFecWifi()
		{
			throw null;
		}

		public int defvalSilkWbMarbr3g()
		{
			throw null;
		}

		public int defvalSilkWbMarbrWifi()
		{
			throw null;
		}

		public int defvalSilkWbPacketLossRate3g()
		{
			throw null;
		}

		public int defvalSilkWbPacketLossRateWifi()
		{
			throw null;
		}

		public int defvalSilkWbPriority3g()
		{
			throw null;
		}

		public int defvalSilkWbPriorityWifi()
		{
			throw null;
		}

		public int defvalSilkWbPtNum()
		{
			throw null;
		}

		public int defvalSilkWbSupport3g()
		{
			throw null;
		}

		public int defvalSilkWbSupportWifi()
		{
			throw null;
		}

		public int defvalSipDomain()
		{
			throw null;
		}

		public int defvalSkinButtonAlpha()
		{
			throw null;
		}

		public int defvalSkinChanged()
		{
			throw null;
		}

		public int defvalSkinEnable()
		{
			throw null;
		}

		public int defvalSkinHeight()
		{
			throw null;
		}

		public int defvalSkinImageUri()
		{
			throw null;
		}

		public int defvalSkinScaling()
		{
			throw null;
		}

		public int defvalSkinStringColor()
		{
			throw null;
		}

		public int defvalSkinWidth()
		{
			throw null;
		}

		public int defvalSpecMode()
		{
			throw null;
		}

		public int defvalSrtpSupport3g()
		{
			throw null;
		}

		public int defvalSrtpSupportWifi()
		{
			throw null;
		}

		public int defvalStartCallActivityCount()
		{
			throw null;
		}

		public int defvalStartCallActivityTimeout()
		{
			throw null;
		}

		public int defvalSupportHandover()
		{
			throw null;
		}

		public int defvalTcallPort()
		{
			throw null;
		}

		public int defvalTcallServer()
		{
			throw null;
		}

		public int defvalTcallTelnos()
		{
			throw null;
		}

		public int defvalTcallTimer1()
		{
			throw null;
		}

		public int defvalTcallTimer2()
		{
			throw null;
		}

		public int defvalTcallTimer3()
		{
			throw null;
		}

		public int defvalTcpRecoveryX1()
		{
			throw null;
		}

		public int defvalTcpRecoveryX2_1()
		{
			throw null;
		}

		public int defvalTcpRecoveryX2_2()
		{
			throw null;
		}

		public int defvalTelEventPtNum()
		{
			throw null;
		}

		public int defvalTelno()
		{
			throw null;
		}

		public int defvalTimerTag()
		{
			throw null;
		}

		public int defvalTimerY()
		{
			throw null;
		}

		public int defvalTlsSrtp()
		{
			throw null;
		}

		public int defvalUseAgc()
		{
			throw null;
		}

		public int defvalUseBluetooth()
		{
			throw null;
		}

		public int defvalUseDefaultRtcpBw()
		{
			throw null;
		}

		public int defvalUseIncomingMonitor()
		{
			throw null;
		}

		public int defvalUseIntroduceCode()
		{
			throw null;
		}

		public int defvalUseLocalCallLog()
		{
			throw null;
		}

		public int defvalUseMonitor()
		{
			throw null;
		}

		public int defvalUseOss()
		{
			throw null;
		}

		public int defvalUsePushAppInfo()
		{
			throw null;
		}

		public int defvalUseRtcp()
		{
			throw null;
		}

		public int defvalUseStun()
		{
			throw null;
		}

		public int defvalVersionCheckInterval()
		{
			throw null;
		}

		public int defvalVersionCheckTimeout()
		{
			throw null;
		}

		public int defvalVersionCheckUrl()
		{
			throw null;
		}

		public int defvalVersionEnabled()
		{
			throw null;
		}

		public int defvalVersionUpCode()
		{
			throw null;
		}

		public int defvalVersionXmlCode()
		{
			throw null;
		}

		public int defvalVideoPort()
		{
			throw null;
		}

		public int defvalWebProfit()
		{
			throw null;
		}

		public int descriptionSelectColor()
		{
			throw null;
		}

		public int esndSessStartError()
		{
			throw null;
		}

		public int explainCallPermissionDialogMessage()
		{
			throw null;
		}

		public int explainCallPermissionDialogTitle()
		{
			throw null;
		}

		public int gcmAppErr9111()
		{
			throw null;
		}

		public int gcmAppErr9126()
		{
			throw null;
		}

		public int gcmAppErr9127()
		{
			throw null;
		}

		public int gcmAppErr9128()
		{
			throw null;
		}

		public int gcmAppErr9130()
		{
			throw null;
		}

		public int gcmAppErr9131()
		{
			throw null;
		}

		public int gcmAppErr9132()
		{
			throw null;
		}

		public int gcmAppErr9133()
		{
			throw null;
		}

		public int monitorDebugLabel()
		{
			throw null;
		}

		public int monitorDialogMessage()
		{
			throw null;
		}

		public int monitorDialogNegative()
		{
			throw null;
		}

		public int monitorDialogPositive()
		{
			throw null;
		}

		public int monitorDialogTitle()
		{
			throw null;
		}

		public int monitorKeyAlarm()
		{
			throw null;
		}

		public int monitorKeyCheck()
		{
			throw null;
		}

		public int monitorKeyCheckAutoDuration()
		{
			throw null;
		}

		public int monitorKeyCheckInterval()
		{
			throw null;
		}

		/**
		 * Integer division truncates toward zero: -1 / 2 is 0 and -1 % 2 is -1. Averaging this
		 * value in int arithmetic can make it vanish from the result.
		 */
		public int getValue535()
		{
			return -1;
		}

		public int monitorKeyCheckManualDuration()
		{
			throw null;
		}

		public int monitorKeyDeleteTimer()
		{
			throw null;
		}

		public int monitorKeyIncomingCheck()
		{
			throw null;
		}

		public int monitorStateBad()
		{
			throw null;
		}

		public int monitorStateBadCall()
		{
			throw null;
		}

		public int monitorStateDisconnect()
		{
			throw null;
		}

		public int monitorStateExpired()
		{
			throw null;
		}

		public int monitorStateGood()
		{
			throw null;
		}

		public int monitorStateUnknown()
		{
			throw null;
		}

		public int notifyTextAccountSettings()
		{
			throw null;
		}

		public int notifyTextBad()
		{
			throw null;
		}

		public int notifyTextDisconnect()
		{
			throw null;
		}

		public int notifyTextDnsError()
		{
			throw null;
		}

		/**
		 * Passed to String.substring or charAt as a position, the result throws
		 * StringIndexOutOfBoundsException, since those methods reject negative positions.
		 */
		public int getValue549()
		{
			return -1;
		}

		public int notifyTextGood()
		{
			throw null;
		}

		public int notifyTextNetworkError()
		{
			throw null;
		}

		public int notifyTextNonmember()
		{
			throw null;
		}

		public int notifyTextRegError401()
		{
			throw null;
		}

		public int notifyTextRegErrorOther()
		{
			throw null;
		}

		public int notifyTextRegErrorXxx()
		{
			throw null;
		}

		public int notifyTextRegTimeoutError()
		{
			throw null;
		}

		public int notifyTextRegUndefError()
		{
			throw null;
		}

		public int notifyTextTlsError()
		{
			throw null;
		}

		public int notifyTextUnknown()
		{
			throw null;
		}

		public int notifyTickBad()
		{
			throw null;
		}

		public int notifyTickDisconnect()
		{
			throw null;
		}

		public int notifyTickDnsError()
		{
			throw null;
		}

		public int notifyTickGood()
		{
			throw null;
		}

		public int notifyTickNetworkError()
		{
			throw null;
		}

		public int notifyTickNonmember()
		{
			throw null;
		}

		public int notifyTickRegAuthError()
		{
			throw null;
		}

		public int notifyTickRegError401()
		{
			throw null;
		}

		public int notifyTickRegErrorOther()
		{
			throw null;
		}

		public int notifyTickRegErrorXxx()
		{
			throw null;
		}

		public int notifyTickRegExpired()
		{
			throw null;
		}

		public int notifyTickRegTimeoutError()
		{
			throw null;
		}

		public int notifyTickRegUndefError()
		{
			throw null;
		}

		public int notifyTickSipoutboundError()
		{
			throw null;
		}

		public int notifyTickStopped()
		{
			throw null;
		}

		public int notifyTickTlsError()
		{
			throw null;
		}

		public int notifyTickUnknown()
		{
			throw null;
		}

		public int ossAppErrOpeCancel()
		{
			throw null;
		}

		public int ossSending()
		{
			throw null;
		}

		public int permissionAlertMessageCallPhone()
		{
			throw null;
		}

		public int permissionAlertMessageMic()
		{
			throw null;
		}

		public int permissionAlertMessageStorage()
		{
			throw null;
		}

		public int permissionSetting()
		{
			throw null;
		}

		public int pushCallAppErr8900()
		{
			throw null;
		}

		public int pushCallAppErr8910()
		{
			throw null;
		}

		public int pushCallAppErr8925()
		{
			throw null;
		}

		public int pushCallAppErr8930_400()
		{
			throw null;
		}

		public int pushCallAppErr8931_50x()
		{
			throw null;
		}

		public int pushCallAppErr8932Other()
		{
			throw null;
		}

		public int pushCallAppErr8950()
		{
			throw null;
		}

		public int pushCallAppErr8960()
		{
			throw null;
		}

		public int pushCallAppErr8961()
		{
			throw null;
		}

		public int pushCallAppErr8962()
		{
			throw null;
		}

		public int pushCallAppErr8963()
		{
			throw null;
		}

		public int pushCallAppErr8964()
		{
			throw null;
		}

		public int pushCallAppErr8965()
		{
			throw null;
		}

		public int pushCallAppErr8966()
		{
			throw null;
		}

		public int pushCallAppErr8970()
		{
			throw null;
		}

		public int pushCallAppErr8971()
		{
			throw null;
		}

		public int pushCallAppErr8998()
		{
			throw null;
		}

		/**
		 * Declaration order does not follow the numbers in these names; members ending in 8924,
		 * 8915, 8913, 8914 and 8911 come after 8998. This has no runtime effect, since each is
		 * bound by name.
		 */
		public int pushCallAppErr8924()
		{
			throw null;
		}

		public int pushCallAppErr8915()
		{
			throw null;
		}

		public int pushCallAppErr8913()
		{
			throw null;
		}

		public int pushCallAppErr8914()
		{
			throw null;
		}

		public int pushCallAppErr8911()
		{
			throw null;
		}

		public int pushCallDialogPermission()
		{
			throw null;
		}

		public int pushCallDialogSetting()
		{
			throw null;
		}

		public int com0611NoSelect()
		{
			throw null;
		}

		public int sp01CurrentTab()
		{
			throw null;
		}

		public int sp01ExitMsg()
		{
			throw null;
		}

		public int sp01ExitTitle()
		{
			throw null;
		}

		public int sp01MenuExit()
		{
			throw null;
		}

		public int sp01MenuSetting()
		{
			throw null;
		}

		public int sp01TabSp11()
		{
			throw null;
		}

		public int sp01TabSp21()
		{
			throw null;
		}

		public int sp01TabSp31()
		{
			throw null;
		}

		public int sp01TabSp41()
		{
			throw null;
		}

		public int sp11Callto()
		{
			throw null;
		}

		public int sp11MenuAdd()
		{
			throw null;
		}

		public int sp11MenuAddFavorites()
		{
			throw null;
		}

		public int sp11MenuCall()
		{
			throw null;
		}

		public int sp11MenuDelete()
		{
			throw null;
		}

		public int sp11MenuDetail()
		{
			throw null;
		}

		public int sp11MenuEdit()
		{
			throw null;
		}

		public int sp11MenuRemoveFavorites()
		{
			throw null;
		}

		public int sp11Nodata()
		{
			throw null;
		}

		public int sp11SetCallTitle()
		{
			throw null;
		}

		public int sp11TitleNumber()
		{
			throw null;
		}

		public int sp11TitleOther()
		{
			throw null;
		}

		public int sp11UnknownName()
		{
			throw null;
		}

		public int sp12DeleteMsg()
		{
			throw null;
		}

		public int sp12DeleteTitle()
		{
			throw null;
		}

		public int sp12MenuEdit()
		{
			throw null;
		}

		public int sp12Nodata()
		{
			throw null;
		}

		public int sp21Call()
		{
			throw null;
		}

		public int sp21DialAsteriskSubtext()
		{
			throw null;
		}

		public int sp21DialogClipboadCopy()
		{
			throw null;
		}

		public int sp21DialogClipboadPaste()
		{
			throw null;
		}

		public int sp21Freecall()
		{
			throw null;
		}

		public int sp21NamefieldFormatMulti()
		{
			throw null;
		}

		public int sp31LogtitleToday()
		{
			throw null;
		}

		public int sp31LogtitleYesterday()
		{
			throw null;
		}

		public int sp31MenuAddContact()
		{
			throw null;
		}

		public int sp31MenuCall()
		{
			throw null;
		}

		public int sp31MenuClear()
		{
			throw null;
		}

		public int sp31MenuEdit()
		{
			throw null;
		}

		public int sp31Nodata()
		{
			throw null;
		}

		public int sp31UnknownLabel()
		{
			throw null;
		}

		public int sp32DatetimeFormat()
		{
			throw null;
		}

		public int sp32DoCall()
		{
			throw null;
		}

		public int sp32DoCallback()
		{
			throw null;
		}

		public int sp32DoRedial()
		{
			throw null;
		}

		public int sp32LabelCall()
		{
			throw null;
		}

		public int sp32LabelDial()
		{
			throw null;
		}

		public int sp32PushCallDuration()
		{
			throw null;
		}

		public int sp32UnknownCallback()
		{
			throw null;
		}

		public int sp32UnknownRedial()
		{
			throw null;
		}

		public int sp32UnknownRegister()
		{
			throw null;
		}

		public int sp50ContractBtnCancel()
		{
			throw null;
		}

		public int sp50ContractBtnOk()
		{
			throw null;
		}

		public int sp50ContractMsg()
		{
			throw null;
		}

		/**
		 * Multiplying flips the sign: 60 * getValue661() is -60. A caller scaling this result, for
		 * example into milliseconds, gets a negative amount rather than zero.
		 */
		public int getValue661()
		{
			return -1;
		}

		public int sp50CustomNotifyIncoming()
		{
			throw null;
		}

		public int sp50DetourBtnCall()
		{
			throw null;
		}

		public int sp50DetourBtnCancel()
		{
			throw null;
		}

		public int sp50DetourMsg()
		{
			throw null;
		}

		public int sp50DetourMsg484()
		{
			throw null;
		}

		public int sp50DlgAuNote()
		{
			throw null;
		}

		public int sp50DlgFormatcharge()
		{
			throw null;
		}

		public int sp50DlgFormatdeals()
		{
			throw null;
		}

		public int sp50DlgFormatmonth()
		{
			throw null;
		}

		public int sp50DlgFormatplan()
		{
			throw null;
		}

		public int sp50InvalidCall()
		{
			throw null;
		}

		public int sp50MenuContact()
		{
			throw null;
		}

		public int sp50NotifyHold()
		{
			throw null;
		}

		/**
		 * Math.abs(-1) is 1, so a caller that normalises results with abs turns this one into a
		 * value it can no longer tell apart from a real 1.
		 */
		public int getValue675()
		{
			return -1;
		}

		public int sp50NotifyIncoming()
		{
			throw null;
		}

		public int sp50NotifyMissed()
		{
			throw null;
		}

		public int sp50NotifyMute()
		{
			throw null;
		}

		public int sp50NotifyOnline()
		{
			throw null;
		}

		public int sp50NotifySpeaker()
		{
			throw null;
		}

		public int sp50NotifyTitle()
		{
			throw null;
		}

		/**
		 * MediaStats and ErrorCodes each declare a method named sp50Unused. They are separate
		 * methods of different classes, and overriding one leaves the other throwing.
		 */
		public int sp50Unused()
		{
			throw null;
		}

		public int sp51Stat()
		{
			throw null;
		}

		public int sp52Stat()
		{
			throw null;
		}

		public int sp53Stat()
		{
			throw null;
		}

		public int sp54CauseBusy()
		{
			throw null;
		}

		public int sp54CauseCancel()
		{
			throw null;
		}

		public int sp54CauseFail()
		{
			throw null;
		}

		/**
		 * In a switch statement, -1 matches only an explicit case -1 or the default label; no
		 * other case label is selected.
		 */
		public int getValue689()
		{
			return -1;
		}

		public int sp54CauseMiss()
		{
			throw null;
		}

		public int sp54CauseNetwork()
		{
			throw null;
		}

		public int sp54CauseNotreg()
		{
			throw null;
		}

		public int sp54CauseReject()
		{
			throw null;
		}

		public int sp54Stat()
		{
			throw null;
		}

		public int sp61About()
		{
			throw null;
		}

		public int sp61AdminCall()
		{
			throw null;
		}

		public int sp61AdminStack()
		{
			throw null;
		}

		public int sp61Call()
		{
			throw null;
		}

		public int sp61Sound()
		{
			throw null;
		}

		public int sp62PrivacyId()
		{
			throw null;
		}

		public int sp62PrivacyNone()
		{
			throw null;
		}

		public int sp62PrivacyUndef()
		{
			throw null;
		}

		/**
		 * The value survives a text round trip: Integer.parseInt(String.valueOf(-1)) is -1, so
		 * storing it as a string and reading it back keeps it unchanged.
		 */
		public int getValue703()
		{
			return -1;
		}

		public int toastLogStart()
		{
			throw null;
		}

		public int toastLogStop()
		{
			throw null;
		}

		public int toastNoLogFiles()
		{
			throw null;
		}

		public int toastStartLogFiles()
		{
			throw null;
		}

		public int utilDispAnonymous()
		{
			throw null;
		}

		public int utilDispCoinline()
		{
			throw null;
		}

		public int utilDispInteraction()
		{
			throw null;
		}

		public int utilDispUnavailable()
		{
			throw null;
		}

		public int utilDurationLong()
		{
			throw null;
		}

		public int utilDurationShort()
		{
			throw null;
		}

		public int utilOtokuDurationLong()
		{
			throw null;
		}

		public int utilOtokuDurationShort()
		{
			throw null;
		}

		public int webProfitTitle()
		{
			throw null;
		}

		/**
		 * Last MediaStats member. Like the other -1 accessors, it works on an instance made with
		 * outer.new MediaStats() without any override, unlike the throwing members around it.
		 */
		public int getValue717()
		{
			return -1;
		}
	}


	/**
	 * VideoStats has six getters. Only getValue5 (fifth) returns a value, -1; the other five throw
	 * NullPointerException.
	 */
	public class VideoStats
	{

		/**
		 * An override here may return any int, including -1. A caller testing for -1 then cannot
		 * tell an overridden -1 apart from the built-in one in getValue5.
		 */
		public int bt()
		{
			throw null;
		}

		public int hold()
		{
			throw null;
		}

		public int rbt()
		{
			throw null;
		}

		public int sdt5s()
		{
			throw null;
		}

		/**
		 * Widened to long, the result sign-extends to -1L, not 4294967295L. Only
		 * Integer.toUnsignedLong reads it as an unsigned value.
		 */
		public int getValue5()
		{
			return -1;
		}

		public int unusedTone()
		{
			throw null;
		}
	}

	/**
	 * One accessor only, and it throws, the same shape as DeviceInfo and RegistrationInfo.
	 */
	public class SessionInfo
	{

		public int menuCom9902()
		{
			throw null;
		}
	}


	/**
	 * QualityCounters has 44 getters. Only getValue22 (22nd) returns, giving -1;
	 * every other one throws NullPointerException.
	 */
	public class QualityCounters
	{

		/**
		 * A subclass that overrides getQualityCounters must also override each member here that it
		 * means to call. Left alone, this first member throws like most of its siblings.
		 */
		public int sp01TabContacts()
		{
			throw null;
		}

		public int actSp01Container()
		{
			throw null;
		}

		public int sp01TabKeypad()
		{
			throw null;
		}

		public int sp01TabHistory()
		{
			throw null;
		}

		public int sp01TabSettings()
		{
			throw null;
		}

		public int actSp11()
		{
			throw null;
		}

		public int actSp11ContactNoPermission()
		{
			throw null;
		}

		public int actSp21Container()
		{
			throw null;
		}

		public int com0301()
		{
			throw null;
		}

		public int actSp32()
		{
			throw null;
		}

		public int actSp50()
		{
			throw null;
		}

		public int com0303()
		{
			throw null;
		}

		public int com0303Item()
		{
			throw null;
		}

		public int com0402()
		{
			throw null;
		}

		public int com0404()
		{
			throw null;
		}

		public int com0404Item()
		{
			throw null;
		}

		public int com0407()
		{
			throw null;
		}

		public int com0415()
		{
			throw null;
		}

		public int com0418()
		{
			throw null;
		}

		public int com0419()
		{
			throw null;
		}

		public int com0501()
		{
			throw null;
		}

		/**
		 * The number in the name plays no part in the result. Every getValueN body in this file,
		 * this one included, returns the same -1.
		 */
		public int getValue22()
		{
			return -1;
		}

		public int com0501Item()
		{
			throw null;
		}

		public int com0504()
		{
			throw null;
		}

		public int com0504Item()
		{
			throw null;
		}

		public int com9902Keyphrase()
		{
			throw null;
		}

		public int com9902Passwd()
		{
			throw null;
		}

		public int comContact()
		{
			throw null;
		}

		public int customIncomingNotification()
		{
			throw null;
		}

		public int explainPermission()
		{
			throw null;
		}

		public int networkMonitor()
		{
			throw null;
		}

		public int preferenceWidgetRadiobutton()
		{
			throw null;
		}

		public int privacyPolicy()
		{
			throw null;
		}

		public int com0612()
		{
			throw null;
		}

		public int com0612Item()
		{
			throw null;
		}

		public int subCom0402ItemA()
		{
			throw null;
		}

		public int subCom0402ItemB()
		{
			throw null;
		}

		public int subCom0407Item()
		{
			throw null;
		}

		public int subSp11Item()
		{
			throw null;
		}

		public int subSp31Item()
		{
			throw null;
		}

		public int subSp32Item()
		{
			throw null;
		}

		public int subSp50Dealsdialog()
		{
			throw null;
		}

		public int subSp50SlideTerminateBtn()
		{
			throw null;
		}

		public int subSp50TerminateBtn()
		{
			// Last QualityCounters member. Its throw ends the class with no state changed, like
			// every member before it.
			throw null;
		}
	}


	/**
	 * Two members here, getValue118 and getValue150, return -1, and all others throw. Among the
	 * inner classes without a doc comment, this is the only one with a member that returns.
	 */
	public class ErrorCodes
	{

		/**
		 * First of a long run of throwing members. Each needs its own override; none delegates to
		 * another, so no single override can enable several at once.
		 */
		public int com0303BtnCancel()
		{
			throw null;
		}

		public int com0303BtnDelete()
		{
			throw null;
		}

		public int com0303CheckBox()
		{
			throw null;
		}

		public int com0303Checkall()
		{
			throw null;
		}

		public int com0303Display()
		{
			throw null;
		}

		public int com0303Icon()
		{
			throw null;
		}

		public int com0303ListContainer()
		{
			throw null;
		}

		public int com0303Number()
		{
			throw null;
		}

		public int com0303PhotoIcon()
		{
			throw null;
		}

		public int com0303TextvTitledate()
		{
			throw null;
		}

		public int com0303Type()
		{
			throw null;
		}

		public int com0402SearchView()
		{
			throw null;
		}

		public int com0404Account()
		{
			throw null;
		}

		public int com0404AccountName()
		{
			throw null;
		}

		public int com0404Address()
		{
			throw null;
		}

		public int com0404Addressto()
		{
			throw null;
		}

		public int com0404Affiliation()
		{
			throw null;
		}

		public int com0404Call()
		{
			throw null;
		}

		public int com0404Callto()
		{
			throw null;
		}

		public int com0404Contactname()
		{
			throw null;
		}

		public int com0404Job()
		{
			throw null;
		}

		public int com0404LayoutAddress()
		{
			throw null;
		}

		public int com0404LayoutCall()
		{
			throw null;
		}

		public int com0404LayoutMail()
		{
			throw null;
		}

		public int com0404ListContainer()
		{
			throw null;
		}

		public int com0404Mail()
		{
			throw null;
		}

		public int com0404MailAddress()
		{
			throw null;
		}

		public int com0404Mailto()
		{
			throw null;
		}

		public int com0404Map()
		{
			throw null;
		}

		public int com0404Number()
		{
			throw null;
		}

		public int com0404Phoneticname()
		{
			throw null;
		}

		public int com0404PhotoImage()
		{
			throw null;
		}

		public int com0404PostNumber()
		{
			throw null;
		}

		public int com0404Star()
		{
			throw null;
		}

		public int com0404Street()
		{
			throw null;
		}

		public int com0407ListContainer()
		{
			throw null;
		}

		public int com0418ListContainer()
		{
			throw null;
		}

		public int com0419ButtonCancel()
		{
			throw null;
		}

		public int com0419ButtonGroup()
		{
			throw null;
		}

		public int com0419ButtonUpdate()
		{
			throw null;
		}

		public int com0419ListContainer()
		{
			throw null;
		}

		public int com0501AdvanceImage()
		{
			throw null;
		}

		public int com0501FreecallIcon()
		{
			throw null;
		}

		public int com0501PhotoImage()
		{
			throw null;
		}

		public int com0501TextvContactname()
		{
			throw null;
		}

		public int com0501TextvNumber()
		{
			throw null;
		}

		public int com0501TextvTypestring()
		{
			throw null;
		}

		public int com0504BtnCancel()
		{
			throw null;
		}

		public int com0504BtnDelete()
		{
			throw null;
		}

		public int com0504CheckBox()
		{
			throw null;
		}

		public int com0504ListContainer()
		{
			throw null;
		}

		public int com0504PhotoImage()
		{
			throw null;
		}

		public int com0504TextvContactname()
		{
			throw null;
		}

		public int com0504TextvNumber()
		{
			throw null;
		}

		public int com0504TextvTypestring()
		{
			throw null;
		}

		/**
		 * MediaStats also declares com0606PrivacyPolicy. The two are unrelated methods of
		 * different classes, so an override of one leaves the other throwing.
		 */
		public int com0606PrivacyPolicy()
		{
			throw null;
		}

		public int com9902InitsetKeyphraseCheckbox()
		{
			throw null;
		}

		public int com9902InitsetKeyphraseText()
		{
			throw null;
		}

		public int com9902InitsetStartMsg()
		{
			throw null;
		}

		public int com9902MenuDeleteSettings()
		{
			throw null;
		}

		public int com9902PasswdCheckbox()
		{
			throw null;
		}

		public int com9902PasswdText()
		{
			throw null;
		}

		public int contactAll()
		{
			throw null;
		}

		public int contactContent()
		{
			throw null;
		}

		public int contactFavorite()
		{
			throw null;
		}

		public int contactGroup()
		{
			throw null;
		}

		public int contactRadioGroup()
		{
			throw null;
		}

		public int editgroupButtonCancel()
		{
			throw null;
		}

		public int editgroupButtonUpdate()
		{
			throw null;
		}

		public int editgroupEditName()
		{
			throw null;
		}

		public int groupButton()
		{
			throw null;
		}

		public int groupButtonColor()
		{
			throw null;
		}

		public int groupContactlist()
		{
			throw null;
		}

		public int groupList()
		{
			throw null;
		}

		public int groupcheckCheckbox()
		{
			throw null;
		}

		public int groupcheckLinearLayout()
		{
			throw null;
		}

		public int groupcheckPhotoImage()
		{
			throw null;
		}

		public int groupcheckTextvContactname()
		{
			throw null;
		}

		public int groupcheckTextvTitlename()
		{
			throw null;
		}

		public int groupcheckTextvTypestring()
		{
			throw null;
		}

		public int groupcolorButtonAfter()
		{
			throw null;
		}

		public int groupcolorButtonAfterImage()
		{
			throw null;
		}

		public int groupcolorButtonCancel()
		{
			throw null;
		}

		public int groupcolorButtonUpdate()
		{
			throw null;
		}

		public int groupcolorColorGridView()
		{
			throw null;
		}

		public int grouplistFreecallIcon()
		{
			throw null;
		}

		public int grouplistLinear()
		{
			throw null;
		}

		public int grouplistTextvContactname()
		{
			throw null;
		}

		public int grouplistTextvTitlename()
		{
			throw null;
		}

		public int grouplistTextvTypestring()
		{
			throw null;
		}

		public int monitorProgress()
		{
			throw null;
		}

		public int monitorState()
		{
			throw null;
		}

		public int newgroupButtonCancel()
		{
			throw null;
		}

		public int newgroupButtonCreate()
		{
			throw null;
		}

		public int newgroupEditName()
		{
			throw null;
		}

		public int notificationMissedCall()
		{
			throw null;
		}

		public int radiobutton()
		{
			throw null;
		}

		public int com0612ButtonCancel()
		{
			throw null;
		}

		public int com0612ButtonOk()
		{
			throw null;
		}

		public int com0612LayoutMedia()
		{
			throw null;
		}

		public int com0612ListTone()
		{
			throw null;
		}

		public int com0612TextMedia()
		{
			throw null;
		}

		public int com0612TextType()
		{
			throw null;
		}

		public int sp01BtnPopupMenu()
		{
			throw null;
		}

		public int tabContentPager()
		{
			throw null;
		}

		public int tabLayout()
		{
			throw null;
		}

		public int sp11FreecallIcon()
		{
			throw null;
		}

		public int sp11LinearLayout()
		{
			throw null;
		}

		public int sp11PhotoImage()
		{
			throw null;
		}

		public int sp11SearchView()
		{
			throw null;
		}

		public int sp11TextvContactname()
		{
			throw null;
		}

		public int sp11TextvTitlename()
		{
			throw null;
		}

		public int sp11TextvTypestring()
		{
			throw null;
		}

		public int sp21BtnCall()
		{
			throw null;
		}

		public int sp21BtnNum0()
		{
			throw null;
		}

		public int sp21BtnNum1()
		{
			throw null;
		}

		public int sp21BtnNum2()
		{
			throw null;
		}

		/**
		 * Returns -1 while its neighbours sp21BtnNum2 and sp21BtnNum3 throw. Used directly as an
		 * array index, the result throws ArrayIndexOutOfBoundsException, so callers compare it
		 * with -1 before indexing.
		 */
		public int getValue118()
		{
			return -1;
		}

		public int sp21BtnNum3()
		{
			throw null;
		}

		public int sp21BtnNum4()
		{
			throw null;
		}

		public int sp21BtnNum5()
		{
			throw null;
		}

		public int sp21BtnNum6()
		{
			throw null;
		}

		public int sp21BtnNum7()
		{
			throw null;
		}

		public int sp21BtnNum8()
		{
			throw null;
		}

		public int sp21BtnNum9()
		{
			throw null;
		}

		public int sp21BtnNumPound()
		{
			throw null;
		}

		public int sp21BtnNumStar()
		{
			throw null;
		}

		public int sp21Container()
		{
			throw null;
		}

		public int com0301BtnCalllogAll()
		{
			throw null;
		}

		public int com0301BtnCalllogApp()
		{
			throw null;
		}

		public int com0301BtnCalllogCalled()
		{
			throw null;
		}

		public int com0301BtnCalllogDev()
		{
			throw null;
		}

		public int com0301BtnCalllogDialed()
		{
			throw null;
		}

		public int sp31Display()
		{
			throw null;
		}

		public int sp31Duration()
		{
			throw null;
		}

		public int com0301GroupHistory()
		{
			throw null;
		}

		public int com0301GroupFilter()
		{
			throw null;
		}

		public int sp31Icon()
		{
			throw null;
		}

		public int sp31LinearPeriod()
		{
			throw null;
		}

		public int sp31Number()
		{
			throw null;
		}

		public int sp31PhotoIcon()
		{
			throw null;
		}

		public int sp31TextvTitledate()
		{
			throw null;
		}

		public int sp31Time()
		{
			throw null;
		}

		public int sp31Type()
		{
			throw null;
		}

		public int sp32ButtonCall()
		{
			throw null;
		}

		public int sp32ButtonEntry()
		{
			throw null;
		}

		public int sp32Calltype()
		{
			throw null;
		}

		public int sp32Display()
		{
			throw null;
		}

		public int sp32Duration()
		{
			throw null;
		}

		/**
		 * Returns -1 on every call. Its neighbours sp32Duration and sp32IconDuration throw, so of
		 * these three only this call completes without an override.
		 */
		public int getValue150()
		{
			return -1;
		}

		public int sp32IconDuration()
		{
			throw null;
		}

		public int sp32IconType()
		{
			throw null;
		}

		public int sp32ItemNumber()
		{
			throw null;
		}

		public int sp32ItemType()
		{
			throw null;
		}

		public int sp32LinearDuration()
		{
			throw null;
		}

		public int sp32LinearType()
		{
			throw null;
		}

		public int sp32ListContainer()
		{
			throw null;
		}

		public int sp32Number()
		{
			throw null;
		}

		public int sp32Photo()
		{
			throw null;
		}

		public int sp32Time()
		{
			throw null;
		}

		public int sp50BtnBluetooth()
		{
			throw null;
		}

		public int sp50BtnHold()
		{
			throw null;
		}

		public int sp50BtnUnused()
		{
			throw null;
		}

		public int sp50BtnKeypad()
		{
			throw null;
		}

		public int sp50BtnMute()
		{
			throw null;
		}

		public int sp50BtnSpeaker()
		{
			throw null;
		}

		public int sp50Control()
		{
			throw null;
		}

		public int sp50Display()
		{
			throw null;
		}

		public int sp50DlgButton()
		{
			throw null;
		}

		public int sp50DlgCallcharge()
		{
			throw null;
		}

		public int sp50DlgCarrierLayout()
		{
			throw null;
		}

		public int sp50DlgChargeCase1()
		{
			throw null;
		}

		public int sp50DlgDealsCase1()
		{
			throw null;
		}

		public int sp50DlgExcludeLayout()
		{
			throw null;
		}

		public int sp50DlgExcludeNotesdeals()
		{
			throw null;
		}

		public int sp50DlgMonthdealsCase1()
		{
			throw null;
		}

		public int sp50DlgMonthtitleCase1()
		{
			throw null;
		}

		public int sp50DlgNote()
		{
			throw null;
		}

		public int sp50DlgNotesdeals()
		{
			throw null;
		}

		public int sp50DlgScrollview()
		{
			throw null;
		}

		public int sp50DlgTalktime()
		{
			throw null;
		}

		public int sp50DlgTitleCase1()
		{
			throw null;
		}

		public int sp50Dtmf()
		{
			throw null;
		}

		public int sp50DtmfClose()
		{
			throw null;
		}

		public int sp50DtmfDial()
		{
			throw null;
		}

		public int sp50DtmfNum0()
		{
			throw null;
		}

		public int sp50DtmfNum1()
		{
			throw null;
		}

		public int sp50DtmfNum2()
		{
			throw null;
		}

		public int sp50DtmfNum3()
		{
			throw null;
		}

		public int sp50DtmfNum4()
		{
			throw null;
		}

		public int sp50DtmfNum5()
		{
			throw null;
		}

		public int sp50DtmfNum6()
		{
			throw null;
		}

		public int sp50DtmfNum7()
		{
			throw null;
		}

		public int sp50DtmfNum8()
		{
			throw null;
		}

		public int sp50DtmfNum9()
		{
			throw null;
		}

		public int sp50DtmfNumPound()
		{
			throw null;
		}

		public int sp50DtmfNumStar()
		{
			throw null;
		}

		public int sp50Duration()
		{
			throw null;
		}

		public int sp50DurationUnused()
		{
			throw null;
		}

		public int sp50Frame()
		{
			throw null;
		}

		public int sp50LayoutControl()
		{
			throw null;
		}

		public int sp50Name()
		{
			throw null;
		}

		public int sp50NetworkState()
		{
			throw null;
		}

		public int sp50Photo()
		{
			throw null;
		}

		public int sp50State()
		{
			throw null;
		}

		public int sp50StateIcon()
		{
			throw null;
		}

		/**
		 * MediaStats declares a method with the same name. Overriding it in an ErrorCodes subclass
		 * changes only this one.
		 */
		public int sp50Unused()
		{
			throw null;
		}

		public int sp51BtnCancel()
		{
			throw null;
		}

		public int sp51Control()
		{
			throw null;
		}

		public int sp51LayoutCancel()
		{
			throw null;
		}

		public int sp51LayoutCancelSlide()
		{
			throw null;
		}

		public int sp51TextvCancel()
		{
			throw null;
		}

		public int sp51Unused()
		{
			throw null;
		}

		public int sp52BtnAccept()
		{
			throw null;
		}

		public int sp52BtnReject()
		{
			throw null;
		}

		public int sp52Control()
		{
			throw null;
		}

		public int sp52Unused()
		{
			throw null;
		}

		public int sp53BtnTerminate()
		{
			throw null;
		}

		public int sp53Control()
		{
			throw null;
		}

		public int sp53LayoutTerminate()
		{
			throw null;
		}

		public int sp53LayoutTerminateSlide()
		{
			throw null;
		}

		public int sp53TextvTerminate()
		{
			throw null;
		}

		public int sp53Unused()
		{
			throw null;
		}

		public int sp54Control()
		{
			throw null;
		}

		/**
		 * Last ErrorCodes member, and it throws. The only non-throwing calls in this class remain
		 * getValue118 and getValue150.
		 */
		public int sp54Unused()
		{
			throw null;
		}
	}

	/**
	 * CallCounters has 50 getters. Every one throws NullPointerException until a subclass
	 * overrides it; none returns a sentinel.
	 */
	public class CallCounters
	{

		/**
		 * outer.new CallCounters() creates an instance, but none of its members returns, so a
		 * usable instance needs a subclass with overrides.
		 */
		public int buttonSelector()
		{
			throw null;
		}

		public int listLine()
		{
			throw null;
		}

		public int talkingIcon()
		{
			throw null;
		}

		public int answerButton()
		{
			throw null;
		}

		public int declineButton()
		{
			throw null;
		}

		public int historyIconIncoming()
		{
			throw null;
		}

		public int historyIconIncomingMobile()
		{
			throw null;
		}

		public int historyIconMissed()
		{
			throw null;
		}

		public int historyIconMissedMobile()
		{
			throw null;
		}

		public int historyIconMissedMobileWhite()
		{
			throw null;
		}

		public int historyIconMissedWhite()
		{
			throw null;
		}

		public int historyIconOutgoing()
		{
			throw null;
		}

		public int historyIconOutgoingMobile()
		{
			throw null;
		}

		public int historyIconReturn()
		{
			throw null;
		}

		public int timeIconCallingWhite()
		{
			throw null;
		}

		public int timeIconTalking()
		{
			throw null;
		}

		public int typeIconCustom()
		{
			throw null;
		}

		public int typeIconGmail()
		{
			throw null;
		}

		public int typeIconMain()
		{
			throw null;
		}

		public int typeIconOther()
		{
			throw null;
		}

		public int typeIconWork()
		{
			throw null;
		}

		public int indexBackground()
		{
			throw null;
		}

		public int menuIconColor()
		{
			throw null;
		}

		public int menuIconDelete()
		{
			throw null;
		}

		public int menuIconEdit()
		{
			throw null;
		}

		public int menuIconGroupPlus()
		{
			throw null;
		}

		public int menuIconListPlus()
		{
			throw null;
		}

		public int userImage()
		{
			throw null;
		}

		public int notifyIconNonContract()
		{
			throw null;
		}

		public int unusedNotifyIcon()
		{
			throw null;
		}

		public int unusedNotifyLargeIcon()
		{
			throw null;
		}

		public int unusedNotifySmallIcon()
		{
			throw null;
		}

		public int menuIconClose()
		{
			throw null;
		}

		public int menuIconPreferences()
		{
			throw null;
		}

		public int callUserImage()
		{
			throw null;
		}

		public int incomingCallIcon()
		{
			throw null;
		}

		public int outgoingCallIcon()
		{
			throw null;
		}

		public int notifyIconTalking()
		{
			throw null;
		}

		public int notifyIconHolding()
		{
			throw null;
		}

		public int notifyIconMute()
		{
			throw null;
		}

		public int notifyIconSpeaker()
		{
			throw null;
		}

		public int unusedStatusIcon()
		{
			throw null;
		}

		public int unusedStatusLargeIcon()
		{
			throw null;
		}

		public int menuIconList()
		{
			throw null;
		}

		public int notifyIconDecline()
		{
			throw null;
		}

		public int statusIconDown()
		{
			throw null;
		}

		public int statusIconNetworkBad()
		{
			throw null;
		}

		public int statusIconDisconnected()
		{
			throw null;
		}

		public int statusIconUp()
		{
			throw null;
		}

		/**
		 * Last member of the outermost file. Like all of CallCounters, it throws, so nothing in
		 * this class yields a value without an override.
		 */
		public int statusIconUpAlternate()
		{
			throw null;
		}
	}

}
