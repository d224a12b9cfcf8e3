// Stand-in for Unity's UnityPlayer (the engine is not rebuilt here): a message that Unity would
// deliver to a game object is printed as one line, "gameObject.methodName: message".
package com.unity3d.player;

public class UnityPlayer
{
    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        System.out.println(gameObject + "." + methodName + ": " + message);
    }
}
