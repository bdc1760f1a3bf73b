/*
 * Decodes native entitlement and response-format codes into enums and answers subscription
 * questions. Entitlement types are single-bit flags (0x1, 0x2, 0x4) tested against a bitmask from
 * FormItCore.inst().nativeGetEntitlements(), so a user can hold several at once. ENTITLEMENT_NONE
 * is 0 and can never test true. Whether the user once had a trial is answered directly by native
 * code.
 */
package com.evrinex.formIt.core.nativeStructs;

import com.evrinex.formIt.core.FormItCore;

public class Entitlement
{
	public enum Type
	{
		ENTITLEMENT_NONE(0x0),
		ENTITLEMENT_FORMITPRO(0x1),
		ENTITLEMENT_FORMITPRO_TRIAL(0x2),
		ENTITLEMENT_FORMIT_FREE(0x4);

		private int mType;

		private Type(int aType)
		{
			mType = aType;
		}

		public int getAsInt()
		{
			return mType;
		}

		/**
		 * Accepts only one exact code. A combined mask such as 0x3 fails the assert when
		 * assertions are enabled and otherwise becomes ENTITLEMENT_NONE, so decode masks with
		 * hasEntitlement instead.
		 */
		public static Type typeWithInt(int aInt)
		{
			Type type;
			switch (aInt)
			{
				case 0x0:
					type = ENTITLEMENT_NONE;
					break;
				case 0x1:
					type = ENTITLEMENT_FORMITPRO;
					break;
				case 0x2:
					type = ENTITLEMENT_FORMITPRO_TRIAL;
					break;
				case 0x4:
					type = ENTITLEMENT_FORMIT_FREE;
					break;
				default:
					assert false;
					type = ENTITLEMENT_NONE;
					break;
			}
			return type;
		}

		@Override
		public String toString()
		{
			String entitlementStr;
			switch(mType)
			{
				case 0x0:
					entitlementStr = "ENTITLEMENT_NONE";
					break;
				case 0x1:
					entitlementStr = "ENTITLEMENT_FORMITPRO";
					break;
				case 0x2:
					entitlementStr = "ENTITLEMENT_FORMITPRO_TRIAL";
					break;
				case 0x4:
					entitlementStr = "ENTITLEMENT_FORMIT_FREE";
					break;
				default:
					entitlementStr = "UNKNOWN";
			}
			return entitlementStr;
		}

		/**
		 * Bitwise AND test: with a mask of 0x5, FORMITPRO (0x1) gives 0x1, which is true, while
		 * TRIAL (0x2) gives 0, which is false. Passing ENTITLEMENT_NONE always returns false.
		 */
		public static boolean hasEntitlement(int aEntitlements, Type aEntitlementType) {
			int entAsInt = aEntitlementType.getAsInt();
            return (aEntitlements & entAsInt) != 0;
		}
	}

	public enum RespFormatType
	{
		ENTITLEMENT_RESP_FORMAT_XML(0x0),
		ENTITLEMENT_RESP_FORMAT_JSON(0x1);

		private int mType;

		private RespFormatType(int aType)
		{
			mType = aType;
		}

		public int getAsInt()
		{
			return mType;
		}

		/**
		 * Unknown codes fail the assert and then fall back to JSON rather than to the zero value
		 * (XML), unlike the other decoders here.
		 */
		public static RespFormatType respTypeWithInt(int aInt)
		{
			RespFormatType type;
			switch (aInt)
			{
				case 0x0:
					type = ENTITLEMENT_RESP_FORMAT_XML;
					break;
				case 0x1:
					type = ENTITLEMENT_RESP_FORMAT_JSON;
					break;
				default:
					assert false;
					type = ENTITLEMENT_RESP_FORMAT_JSON;
					break;
			}
            return type;
		}
	}

    /**
     * Each call fetches the mask afresh from FormItCore; nothing is cached in this class.
     */
    public static boolean userHasFormItProSubscription() {
		int userEntitlements = FormItCore.inst().nativeGetEntitlements();
		return (Entitlement.Type.hasEntitlement(userEntitlements, Entitlement.Type.ENTITLEMENT_FORMITPRO));
    }

	public static boolean userHasFormItProTrialSubscription() {
		int userEntitlements = FormItCore.inst().nativeGetEntitlements();
		return (Entitlement.Type.hasEntitlement(userEntitlements, Entitlement.Type.ENTITLEMENT_FORMITPRO_TRIAL));
	}

	public static boolean userHadFormItTrialSubscription() {
		return FormItCore.inst().nativeUserHadFormItTrialSubscription();
	}
}
