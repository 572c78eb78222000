// Stand-in for the Millennial Media SDK (not served here).
package com.millennialmedia;

public class MMException extends Exception
{
}
