// Stand-in for the speech SDK's error type (cn.yunzhisheng), kept under the renamed copy's name.
// The stand-in recognizer never fails, so it makes none.
package cn.yunzhisheng.a;

public class b_2 {
}
